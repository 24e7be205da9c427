package com.samsung.android.camera.core2.singletake;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the single take service, another application's bound service that composes the
 * single take results. Messages go to it through a Messenger, and its replies come back on the
 * main looper to the registered listener. The service is bound by the first initialize message
 * and unbound when it reports it is deinitialized.
 */
public class STPServiceClient {
    /**
     * The tag is built once and shared by every log line of this client.
     */
    private static final CLog.Tag TAG = new CLog.Tag(STPServiceClient.class.getSimpleName());

    /**
     * The action the single take service answers to.
     */
    public static final String ACTION_STP_SERVICE = "com.samsung.android.camera.core2.singletake.action.STP_SERVICE";

    /**
     * The message that binds the service, and the reply after which it is unbound.
     */
    static final int COMMAND_SERVICE_INITIALIZE = 1;
    static final int CALLBACK_SERVICE_DEINITIALIZED = 52;

    private Context mContext;
    private STPServiceListener mListener;
    private Messenger mServiceMessenger;
    private boolean mIsBinding;
    /**
     * Messages sent while the service is being bound; they go out, in order, once it is.
     */
    private final List<Message> mPendingMessages = new ArrayList<>();

    /**
     * Replies are handled on the main looper, so the listener is always called on the main thread.
     */
    private final Messenger mReplyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            CLog.i(TAG, "handleMessage - what %d", message.what);
            if (message.what == CALLBACK_SERVICE_DEINITIALIZED) {
                // The client is unbound before the listener runs. A COMMAND_SERVICE_INITIALIZE
                // sent from the listener then binds again, and any other message it sends is
                // dropped.
                unbind();
            }
            STPServiceListener listener;
            // The listener is read under the lock because registerSTPServiceCallback may replace
            // it from another thread. It is called outside the lock so the client lock is not held
            // while it runs.
            synchronized (STPServiceClient.this) {
                listener = mListener;
            }
            if (listener != null) {
                listener.onReceiveCallback(message);
            }
        }
    });

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.i(TAG, "onServiceConnected - %s", name);
            synchronized (STPServiceClient.this) {
                mIsBinding = false;
                mServiceMessenger = new Messenger(service);
                // Queued messages go out in the order they were queued, so the initialize message
                // that started the binding goes first. This runs under the lock, so a concurrent
                // sendMessage cannot get ahead of them.
                for (Message message : mPendingMessages) {
                    send(message);
                }
                mPendingMessages.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CLog.w(TAG, "onServiceDisconnected - %s", name);
            synchronized (STPServiceClient.this) {
                // The binding itself is kept, so the system may call onServiceConnected again if
                // the service restarts.
                mServiceMessenger = null;
            }
        }
    };

    private STPServiceClient() {
    }

    private static class LazyHolder {
        /**
         * Created on the first getInstance; class initialization makes this thread-safe without
         * locking.
         */
        private static final STPServiceClient INSTANCE = new STPServiceClient();
    }

    public static STPServiceClient getInstance() {
        return LazyHolder.INSTANCE;
    }

    public synchronized void setContext(Context context) {
        // The application context is kept so the singleton holds no Activity.
        mContext = context.getApplicationContext();
    }

    public synchronized void registerSTPServiceCallback(STPServiceListener listener) {
        mListener = listener;
    }

    /**
     * Sends the message to the service, or keeps it until the service is bound. Without a bound
     * service only the initialize message binds it; any other message is dropped.
     */
    public synchronized void sendMessage(Message message) {
        CLog.i(TAG, "sendMessage - what %d", message.what);
        // Every message carries the reply messenger so the service's answers reach the main-looper
        // handler.
        message.replyTo = mReplyMessenger;
        if (mServiceMessenger != null) {
            send(message);
        } else if (mIsBinding) {
            mPendingMessages.add(message);
        } else if (message.what == COMMAND_SERVICE_INITIALIZE && bind()) {
            // The message is queued, not sent, because the service messenger only exists after
            // onServiceConnected.
            mPendingMessages.add(message);
        } else {
            CLog.e(TAG, "sendMessage - service is not bound, message %d is dropped", message.what);
        }
    }

    /**
     * Callers hold the lock and have checked that mServiceMessenger is set.
     */
    private void send(Message message) {
        try {
            mServiceMessenger.send(message);
        } catch (RemoteException e) {
            CLog.e(TAG, "send fail - " + e);
        }
    }

    private boolean bind() {
        if (mContext == null) {
            CLog.e(TAG, "bind fail - no context");
            return false;
        }
        Intent intent = new Intent(ACTION_STP_SERVICE);
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveService(intent, 0);
        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
            CLog.e(TAG, "bind fail - no service for " + ACTION_STP_SERVICE);
            return false;
        }
        // A service is bound by an explicit intent.
        intent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
        // mIsBinding is true only when bindService accepted the request. On false the initialize
        // message is dropped.
        mIsBinding = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return mIsBinding;
    }

    private synchronized void unbind() {
        // unbindService is called only for a binding that exists, since unbinding a connection
        // that is not bound throws IllegalArgumentException.
        if (mServiceMessenger != null || mIsBinding) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceMessenger = null;
        mIsBinding = false;
        // Messages still waiting for the connection are discarded.
        mPendingMessages.clear();
    }

    public interface STPServiceListener {
        void onReceiveCallback(Message message);
    }
}
