/*
 * Static helpers that create, write, name and delete files and directories. Byte arrays,
 * ByteBuffers, DirectBuffers and camera Images are written out through FileOutputStream or
 * FileChannel, and debug dumps go under the public DCIM directory when a system property enables
 * them. A file can also be copied into a content Uri. Unique names are made by adding a "(n)"
 * counter before the extension. The File-based helpers log failures and return null or false,
 * while most Path-based ones log and rethrow; the only state shared between calls is the log tag.
 */
package com.samsung.android.camera.core2.util;

import android.content.Context;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SemSystemProperties;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public class FileUtils {
    private static final CLog.Tag TAG = new CLog.Tag(FileUtils.class.getSimpleName());

    /**
     * Returns an empty file at target, or null on null input or any failure. An existing file is
     * deleted and recreated, so its contents are lost. Missing parent directories are created only
     * when the target does not exist yet.
     */
    public static File createFile(File target) {
        if (target == null) {
            return null;
        }

        try {
            if (target.exists()) {
                target.delete();
            } else {
                File parentFile = target.getParentFile();
                // A bare relative name such as "a.txt" has no parent File, so it fails here
                // instead of being created in the working directory.
                if (parentFile == null) {
                    CLog.e(TAG, "createFile fail - can't find parentDir");
                    return null;
                }

                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    CLog.e(TAG, "createFile fail - can't create parentDir");
                    return null;
                }
            }

            target.createNewFile();
            return target;
        } catch (Exception e) {
            CLog.e(TAG, "createFile fail - " + e);
        }

        return null;
    }

    public static boolean isDumpPreviewImageEnabled() {
        // Only "T" or "t" enables dumping; an unset property falls back to "F" and reads as
        // disabled.
        String debugdump = SemSystemProperties.get("log.tag.CAMERA_PREVIEW_DUMP", "F");
        return debugdump.equals("T") || debugdump.equals("t");
    }

    public static boolean isDumpCaptureImageEnabled() {
        String debugdump = SemSystemProperties.get("log.tag.CAMERA_CAPTURE_DUMP", "F");
        return debugdump.equals("T") || debugdump.equals("t");
    }

    public static void dumpToFile(DirectBuffer src, String path) {
        if (src == null || path == null) {
            return;
        }

        // path is resolved relative to the public DCIM directory, so "dump/a.yuv" lands in
        // DCIM/dump/a.yuv; parent directories are not created here.
        File dstFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath(), path);

        try {
            // The write is delegated to the DirectBuffer, and any exception it raises is only
            // logged.
            src.get(dstFile);
        } catch (Exception e) {
            CLog.e(TAG, "dumpToFile fail - " + e);
        }
    }

    public static void dumpToFile(byte[] src, String path) {
        if (src == null || path == null) {
            return;
        }

        File dstFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath(), path);

        FileOutputStream fileOutputStream = null;

        try {
            // FileOutputStream truncates an existing file or creates a new one; a missing parent
            // directory makes it throw FileNotFoundException, which is logged.
            fileOutputStream = new FileOutputStream(dstFile);
            fileOutputStream.write(src);
        } catch (Exception e) {
            CLog.e(TAG, "dumpToFile fail - " + e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    public static void dumpToFile(ByteBuffer src, String path) {
        if (src == null || path == null) {
            return;
        }

        File dstFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath(), path);

        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        try {
            fileOutputStream = new FileOutputStream(dstFile);
            fileChannel = fileOutputStream.getChannel();
            // The channel writes from src's current position toward its limit and advances that
            // position, so the caller's buffer is left consumed.
            fileChannel.write(src);
        } catch (Exception e) {
            CLog.e(TAG, "dumpToFile fail - " + e);
        } finally {
            try {
                if (fileChannel != null) {
                    fileChannel.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Returns the int held by FileDescriptor's private "descriptor" field, read by reflection, or
     * -1 for null input or when the field cannot be read.
     */
    public static int getNativeFileDescriptor(FileDescriptor fileDescriptor) {
        int fd = -1;
        if (fileDescriptor == null) {
            return fd;
        }

        try {
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            fd = field.getInt(fileDescriptor);
        } catch (Exception e) {
            CLog.e(TAG, "getNativeFileDescriptor fail - " + e);
        }

        return fd;
    }

    public static boolean makeDirectory(String path) {
        if (path == null) {
            return false;
        }
        File newFile = new File(path);
        // exists() is also true for a plain file, so true is returned without checking that path
        // is a directory.
        if (!newFile.exists()) {
            return newFile.mkdirs();
        }
        return true;
    }


    public static boolean saveToFile(Image src, File dst)  {
        if (src == null || dst == null) {
            return false;
        }

        // rewind() is called through Buffer so it binds to the Buffer method, which exists on
        // every runtime, and the result is cast back; rewinding writes the whole buffer from index
        // 0 to its limit, whatever its prior position.
        ByteBuffer byteBuffer = NativeUtils.getByteBufferfromImage(src);
        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        try {
            fileOutputStream = new FileOutputStream(dst);
            fileChannel = fileOutputStream.getChannel();
            fileChannel.write((ByteBuffer) ((Buffer) byteBuffer).rewind());
        } catch (Exception e) {
            CLog.e(TAG, "saveToFile fail - " + e);
            // The finally block still closes the channel and stream before false is returned.
            return false;
        } finally {
            try {
                if (fileChannel != null) {
                    fileChannel.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {

            }
        }
        return true;
    }

    /**
     * Copies srcFile's bytes into the file behind dstUri and returns true, or throws; it never
     * returns false.
     */
    public static boolean saveFromFileToUri(
            Context ctx, Path srcFile, Uri dstUri) throws IllegalArgumentException, InvalidOperationException {
        CLog.i(TAG, "saveFromFileToUri");
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileOutputStream fileOutputStream = null;
        try {
            parcelFileDescriptor = ctx.getContentResolver().openFileDescriptor(dstUri, "rw");
            ConditionChecker.checkNotNull(parcelFileDescriptor, "parcelFileDescriptor");
            fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            Files.copy(srcFile, fileOutputStream);
        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("dst file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("writing data to dst file is fail - " + e);
        } finally {
            // The stream and the ParcelFileDescriptor are closed separately, so a failure closing
            // one still lets the other close.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                CLog.e(TAG, "closing fileOutputStream fail - " + e);
            }

            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                CLog.e(TAG, "closing parcelFileDescriptor fail - " + e);
            }
        }

        return true;
    }

    /**
     * Returns false on null input or when the DirectBuffer's own write to dst throws.
     */
    public static boolean saveToFile(DirectBuffer src, File dst) {
        if (src == null || dst == null) {
            return false;
        }

        try {
            src.get(dst);
        } catch (Exception e) {
            CLog.e(TAG, "saveToFile fail - " + e);
            return false;
        }

        return true;
    }

    public static boolean saveToFile(byte[] src, File dst)  {
        if (src == null || dst == null) {
            return false;
        }

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(dst);
            fileOutputStream.write(src);
        } catch (Exception e) {
            CLog.e(TAG, "saveToFile fail - " + e);
            return false;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {

            }
        }

        return true;
    }

    /**
     * Returns the suffix from the last dot, dot included: "a.tar.gz" gives ".gz" and ".hidden"
     * gives ".hidden". A name with no dot gives "." rather than an empty string.
     */
    public static String getFileExtension(Path file) {
        String fileName = file.getFileName().toString();
        int dotIdx = fileName.lastIndexOf('.');

        return dotIdx >= 0 ? fileName.substring(dotIdx) : ".";
    }

    /**
     * Unlike the Path overload, a name with no dot returns the whole name, so "raw" gives "raw".
     */
    public static String getFileExtension(String fileName) {
        int EndIdx = fileName.lastIndexOf('.');

        return EndIdx == -1 ?  fileName : fileName.substring(EndIdx);
    }

    public static String getFileNameWithoutExtension(String fileName) {
        int EndIdx = fileName.lastIndexOf('.');

        return EndIdx == -1 ?  fileName : fileName.substring(0,EndIdx);
    }

    /**
     * Returns the part before the last dot: "img.jpg" gives "img". A missing dot or a leading one
     * (".hidden") yields defaultName[0] if given, else "".
     */
    public static String getFileName(Path file, String... defaultName) {
        String fileName = file.getFileName().toString();
        int dotIdx = fileName.lastIndexOf('.');

        return dotIdx > 0 ? fileName.substring(0, dotIdx) : defaultName.length > 0 ? defaultName[0] : "";
    }

    /**
     * Creates the first free name among file, then name(0)ext, name(1)ext and so on, and returns
     * the path created. With "dir/img.jpg" taken, it tries "dir/img(0).jpg" next. A file with no
     * dot and no default name gets "(0).", built from "" and ".".
     */
    public static Path regeneratePathIfExistsAndCreate(Path file, String... permissions) throws Exception {
        CLog.i(TAG, "regeneratePathIfExistsAndCreate");
        final int MAX_FILE_NUMBER = 1000;
        String fileName = FileUtils.getFileName(file);
        String fileExtension = FileUtils.getFileExtension(file);

        FileAttribute<Set<PosixFilePermission>> permissionSet = null;
        if (permissions.length > 0) {
            try {
                // Only permissions[0] is used, in the nine-character "rwxr-x---" form; a malformed
                // string makes fromString throw IllegalArgumentException, which this catch does
                // not handle.
                permissionSet= PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions[0]));
            }catch(ClassCastException e) {
                CLog.e(TAG, "regeneratePathIfExistsAndCreate is failed : " + e);
                throw e;
            }
        }

        // Creating the file is itself the existence test, so the check and the creation cannot be
        // split by another writer taking the name in between.
        for (int currentNumber = 0; ; currentNumber++) {
            try {
                if (permissionSet != null) {
                    Files.createFile(file, permissionSet);
                } else {
                    Files.createFile(file);
                }
                break;
            } catch (FileAlreadyExistsException e) {
                file = file.getParent().resolve(
                        String.format(Locale.UK, "%s(%d)%s", fileName, currentNumber, fileExtension));
                // The limit caps the attempts at 1000: the original name and "(0)" through
                // "(998)". At currentNumber 999 the name "(999)" is built but the limit is hit
                // before it is tried.
                if (currentNumber + 1 >= MAX_FILE_NUMBER) {
                    CLog.e(TAG, "regeneratePathIfExistsAndCreate is failed : regenerating path exceed limit");
                    throw new Exception("regenerating path exceed limit");
                }
            } catch (Exception e) {
                CLog.e(TAG, "regeneratePathIfExistsAndCreate is failed : " + e);
                throw e;
            }
        } // end of for

        return file;
    }

    /**
     * Returns a path that does not currently exist, without creating it. path must contain '/',
     * since otherwise substring(0, -1) throws.
     */
    public static String regenerateFileNameIfExists(String path) {
        int currentNumber = 0;

        int index = path.lastIndexOf("/");
        String directory = path.substring(0, index);
        String NewFileName = path.substring(index + 1);
        String fileName = path.substring(index + 1);
        File f = new File(path);

        CLog.d(TAG, "regenerateFileNameIfExists : directory" + directory + " newFileName : " + NewFileName);
        while (f.exists()) {
            // The suffix is always added to the original name, so numbers do not stack: "a.jpg"
            // becomes "a(0).jpg", then "a(1).jpg", not "a(0)(1).jpg". There is no upper limit.
            NewFileName = FileUtils.getFileNameWithoutExtension(fileName) + "(" + currentNumber++ + ")"
                    + FileUtils.getFileExtension(fileName);
            path = directory + "/" + NewFileName;
            CLog.i(TAG, "New file name created : " + NewFileName);
            f = new File(path);
        }

        return path;
    }


    public static Path createFile(Path file, String... permissions) throws Exception {
        FileAttribute<Set<PosixFilePermission>> permissionSet = null;
        if (permissions.length > 0) {
            try {
                permissionSet= PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions[0]));
            }catch(ClassCastException e) {
                CLog.e(TAG, "createFile is failed : " + e );
                throw e;
            }
        }

        // An existing file is left untouched and returned, without the requested permissions being
        // applied; other failures are logged and rethrown.
        try {
            if (permissionSet != null) {
                Files.createFile(file, permissionSet);
            } else {
                Files.createFile(file);
            }
        } catch (FileAlreadyExistsException e) {
        } catch (Exception e) {
            CLog.e(TAG, "createFile is failed : " + e );
            throw e;
        }

        return file;
    }

    /**
     * Null entries are skipped, and a failure on one path is logged as a warning without stopping
     * the rest.
     */
    public static void deleteFiles(Path... files) {
        for (Path file : files) {
            try {
                if (file != null) {
                    Files.deleteIfExists(file);
                }
            } catch (Exception e) {
                CLog.w(TAG, "deleteFiles is failed : " + e);
            }
        }
    }

    public static Path createDirectories(Path dir, String... permissions) throws Exception {
        FileAttribute<Set<PosixFilePermission>> permissionSet = null;
        if (permissions.length > 0) {
            try {
                permissionSet= PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions[0]));
            }catch(ClassCastException e) {
                CLog.e(TAG, "createFile is failed : " + e );
                throw e;
            }
        }

        // Files.createDirectories raises FileAlreadyExistsException when the path exists but is
        // not a directory; that case is ignored here and dir is returned as it is.
        try {
            if (permissionSet != null) {
                Files.createDirectories(dir, permissionSet);
            } else {
                Files.createDirectories(dir);
            }
        } catch (FileAlreadyExistsException e) {
        } catch (Exception e) {
            CLog.e(TAG, "createFile is failed : " + e );
            throw e;
        }

        return dir;
    }

    /**
     * Deletes dir and everything under it; passing true keeps dir itself and empties it. A missing
     * path or a non-directory is ignored, and each failed deletion is only logged.
     */
    public static void deleteDirectory(Path dir, Boolean... exceptRootDir) {
        try {
            if (!Files.exists(dir) || !Files.isDirectory(dir)) {
                return;
            }
        } catch (SecurityException e) {
            CLog.w(TAG, "deleteDirectory is failed : " + e);
            return;
        }

        try (Stream<Path> stream = Files.walk(dir)) {
            Stream<Path> targets = stream;
            // Files.walk yields the starting directory first, so skipping one element leaves the
            // root out of the deletions.
            if (exceptRootDir.length > 0 && exceptRootDir[0]) {
                targets = stream.skip(1);
            }
            // Reverse order so that children are deleted before their parent directories
            targets.sorted(Comparator.reverseOrder()).forEach((eachDir) -> deleteFiles(eachDir));
        }catch (IOException e) {
            CLog.w(TAG, "deleteDirectory is failed : " + e);
        }
    }

    public static String extractFileExtension(String file) {
        int extIndex = file.lastIndexOf(".");
        // The result includes the dot: "a.jpg" gives ".jpg". With no dot, lastIndexOf gives -1 and
        // substring(-1) throws StringIndexOutOfBoundsException.
        String fileExtension = file.substring(extIndex);

        return fileExtension;
    }

    public static Path convertFileExtension(Path file, String extension) {
        String stringPath = file.toString();
        int extIndex = stringPath.lastIndexOf(".");
        // extension replaces everything from the last dot of the whole path string and must carry
        // its own dot: "dir/a.jpg" with ".heic" gives "dir/a.heic".
        stringPath = stringPath.substring(0, extIndex) + extension;
        return Paths.get(stringPath);
    }
}
