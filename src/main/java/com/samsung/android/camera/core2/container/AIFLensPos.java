/*
 * Converts a subject distance into three lens positions offset from a current position, or holds
 * three positions given directly. The distance constructor looks the distance up in a fixed
 * ten-row table of codes, clamps to the table's ends outside its range, and interpolates linearly
 * between neighbouring rows inside it. It then doubles the codes when resolution is 1023 and adds
 * cur to each. The getters and toString only read the three stored values.
 */
package com.samsung.android.camera.core2.container;

public class AIFLensPos {
    private int pos1;
    private int pos2;
    private int pos3;

    /**
     * Stores the three values as given, with no table lookup, scaling or offset.
     */
    public AIFLensPos(int reference,
                      int value1,
                      int value2) {
        pos1 = reference;
        pos2 = value1;
        pos3 = value2;
    }

    /**
     * Distances are clamped to the table's range of 10 to 50. Example: cur 100, resolution 1023
     * and distance 17 fall between the rows for 15 and 20. For code[0] the slope is (-16 - -23) /
     * 5 = 1.4 and the intercept is -23 - 15 * 1.4 = -44. So 1.4 * 17 - 44 = -20.2, which truncates
     * to -20, doubles to -40, and gives pos1 = 60.
     */
    public AIFLensPos(int cur,
                      int resolution,
                      float distance) {
        int modifiedPosition1 = 0;
        int modifiedPosition2 = 0;
        int modifiedPosition3 = 0;
        // Each getLensStepInfo call builds a new array. Its rows have strictly increasing
        // distances, which the clamping tests and the search below rely on.
        int lensInfoLength = LensStepInfo.getLensStepInfo().length;

        if (distance <= LensStepInfo.getLensStepInfo()[0].distance) {
            modifiedPosition1 = LensStepInfo.getLensStepInfo()[0].code[0];
            modifiedPosition2 = LensStepInfo.getLensStepInfo()[0].code[1];
            modifiedPosition3 = LensStepInfo.getLensStepInfo()[0].code[2];
        } else if (distance >= LensStepInfo.getLensStepInfo()[lensInfoLength - 1].distance) {
            modifiedPosition1 = LensStepInfo.getLensStepInfo()[lensInfoLength - 1].code[0];
            modifiedPosition2 = LensStepInfo.getLensStepInfo()[lensInfoLength - 1].code[1];
            modifiedPosition3 = LensStepInfo.getLensStepInfo()[lensInfoLength - 1].code[2];
        } else {
            // This branch runs only when distance lies strictly between the first and last rows'
            // distances, so some row i always passes the test and the loop breaks with a result.
            for (int i = 1; i < LensStepInfo.getLensStepInfo().length; i++) {
                if (distance < LensStepInfo.getLensStepInfo()[i].distance) {
                    // Linear interpolation between the neighbouring table entries
                    int[] lensPosition;
                    lensPosition = new int[3];
                    int distDivision;
                    float lensDivision;
                    float yIntercept;
                    for (int j = 0; j < 3; j++) {
                        // This is never zero, because neighbouring rows have different distances.
                        distDivision = ((LensStepInfo.getLensStepInfo()[i].distance) - (LensStepInfo.getLensStepInfo()[i - 1].distance));
                        lensDivision = (float) ((LensStepInfo.getLensStepInfo()[i].code[j]) - (LensStepInfo.getLensStepInfo()[i - 1].code[j])) / distDivision;
                        yIntercept = ((LensStepInfo.getLensStepInfo()[i - 1].code[j]) - ((LensStepInfo.getLensStepInfo()[i - 1].distance) * lensDivision));
                        // The (int) cast truncates toward zero, so -20.2 becomes -20 and 20.8
                        // becomes 20.
                        lensPosition[j] = (int)((lensDivision * distance) + (yIntercept));
                    }
                    modifiedPosition1 = lensPosition[0];
                    modifiedPosition2 = lensPosition[1];
                    modifiedPosition3 = lensPosition[2];
                    break;
                }
            }
        }
        // Any other resolution keeps the table codes unscaled.
        if (resolution == 1023) {
            modifiedPosition1 = (modifiedPosition1 * 2);
            modifiedPosition2 = (modifiedPosition2 * 2);
            modifiedPosition3 = (modifiedPosition3 * 2);
        }


        // The table values are offsets, and cur shifts all three by the same amount.
        this.pos1 = (modifiedPosition1 + cur);
        this.pos2 = (modifiedPosition2 + cur);
        this.pos3 = (modifiedPosition3 + cur);
    }

    public int getPos1() {
        return pos1;
    }

    public int getPos2() {
        return pos2;
    }

    public int getPos3() {
        return pos3;
    }

    @Override
    public String toString() {
        return "LensPosition{" +
                "position1" + " = " + pos1 +
                ", position2" + " = " + pos2 +
                ", position3" + " = " + pos3 +
                '}';
    }

    private static class LensStepInfo {
        public int distance;
        public int[] code;
        public LensStepInfo(int distance, int[] code) {
            this.distance = distance;
            this.code = code;
        }

        /**
         * The code columns become pos1, pos2 and pos3 in that order.
         */
        static LensStepInfo[] getLensStepInfo(){
            return new LensStepInfo[]{new LensStepInfo(10, new int[]{-30, -48, 10}),
                            new LensStepInfo(11, new int[]{-27, -44, 11}),
                            new LensStepInfo(12, new int[]{-26, -40, 17}),
                            new LensStepInfo(13, new int[]{-26, -37, 23}),
                            new LensStepInfo(14, new int[]{-25, -34, 32}),
                            new LensStepInfo(15, new int[]{-23, -31, 34}),
                            new LensStepInfo(20, new int[]{-16, -22, 37}),
                            new LensStepInfo(30, new int[]{-9, -12, 41}),
                            new LensStepInfo(40, new int[]{-6, -8, 46}),
                            new LensStepInfo(50, new int[]{-4, -6, 55})
            };
        }
    }
}
