/*
 * Finds the first reachable server by opening plain TCP connections to each server's IP on the
 * shared App.portNewLogic port, one at a time. checkServersForWork probes the first server. The
 * onServerChecked callback then either reports the current server or advances numCheck and probes
 * the next one. It reports null after the last server fails. Each probe runs on a new thread,
 * closes any previous socket first, and closes its own socket afterwards. Results therefore arrive
 * on background threads. openConnection does the same single probe for any host and port.
 */
package free.vpn.proxy.secure.api;

import android.util.Log;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.model.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class NewLogicConnectToServer {

    private OkHttpClient client = null;
    /**
     * One socket shared by all probe threads; closeConnection always leaves it null.
     */
    private Socket mSocket = null;

    ArrayList<Server> mListServer;

    OnServerCheckResultDone mOnServerCheckResultDone;

    /**
     * The list must not be empty, since list.get(0) throws on an empty list. The answer comes only
     * through the callback, and the method itself always returns null.
     */
    public Server checkServersForWork(ArrayList<Server> list, OnServerCheckResultDone onServerCheckResultDone) {
        countServers = list.size();
        numCheck = 0;
        mOnServerCheckResultDone = onServerCheckResultDone;
        mListServer = list;
        requestServer(list.get(0), onServerChecked);
        return null;
    }

    int countServers = 0;
    int numCheck = 0;
    /**
     * Example with three servers: if the first two fail, numCheck goes from 0 to 1 to 2. When the
     * third fails, numCheck == countServers - 1 holds and null is reported.
     */
    OnServerCheckRequestDone onServerChecked = new OnServerCheckRequestDone() {
        @Override
        public void onServerCheckResultDone(boolean isWorkServer) {
            if (isWorkServer) {
                // numCheck still indexes the server just probed, because it is increased only
                // right before the next probe.
                mOnServerCheckResultDone.onServerCheckResultDone(mListServer.get(numCheck));
            } else {
                if (numCheck == countServers - 1) {
                    mOnServerCheckResultDone.onServerCheckResultDone(null);
                } else {
                    numCheck++;
                    requestServer(mListServer.get(numCheck), onServerChecked);
                }
            }
        }
    };

    private void requestServer(Server server, OnServerCheckRequestDone onServerCheckRequestDone) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                closeConnection();

                try {

                    mHost = server.getIp();
                    mPort = App.portNewLogic;
                    mSocket = new Socket();
                    // Each connect can take up to 5 s, so n unreachable servers can take up to
                    // about 5·n seconds before null is reported.
                    mSocket.connect(new InetSocketAddress(mHost, mPort), 5000);
                    Log.d("newLogic", "[NewLogicConnectToServer][openConnection]" + mSocket.isConnected());



                    // A connect that returned without an exception makes isConnected() true, so
                    // this path reports success. Failures arrive through the catch block.
                    onServerCheckRequestDone.onServerCheckResultDone(mSocket.isConnected());
                    closeConnection();

                } catch (IOException io) {
                    // Closed before reporting, so the next probe started from the callback does
                    // not find this socket still open.
                    closeConnection();
                    onServerCheckRequestDone.onServerCheckResultDone(false);
                    Log.d("newLogic", "[NewLogicConnectToServer][openConnection]" + io.getMessage());
                }
            }
        }).start();
    }


    public interface OnServerCheckRequestDone {
        void onServerCheckResultDone(boolean isWorkServer);
    }


    /**
     * Closes the shared socket if it is open and only logs a close error. mSocket ends up null in
     * every case.
     */
    public void closeConnection() {

        if (mSocket!=null) {

            if (!mSocket.isClosed()){

                try {
                    mSocket.close();
                } catch (IOException io) {
                    Log.e("this", "Ошибка при закрытии сокета :"+io.getMessage());
                }finally {
                    mSocket = null;
                }

            }

        }
         mSocket = null;

    }

    private String mHost = null;
    private int mPort = 0;


    /**
     * Same probe as requestServer but for any host and port, with a 10 s timeout. The outcome
     * arrives only through the callback, on the new thread, so the declared exception is never
     * thrown by this body.
     */
    public void openConnection(OnServerCheckRequestDone onServerCheckRequestDone, String host, int port) throws Exception {

        new Thread(new Runnable() {
            @Override
            public void run() {

                closeConnection();

                try {

                    mHost = host;
                    mPort = port;
                    mSocket = new Socket();
                    mSocket.connect(new InetSocketAddress(mHost, mPort), 10000);
                    Log.d("newLogic", "[NewLogicConnectToServer][openConnection]" + mSocket.isConnected());
                    onServerCheckRequestDone.onServerCheckResultDone(mSocket.isConnected());
                    closeConnection();

                } catch (IOException io) {
                    // Here the callback runs before closeConnection, the reverse of
                    // requestServer's failure path.
                    onServerCheckRequestDone.onServerCheckResultDone(false);
                    Log.d("newLogic", "[NewLogicConnectToServer][openConnection]" + io.getMessage());
                    closeConnection();
                }
            }
        }).start();

    }


}
