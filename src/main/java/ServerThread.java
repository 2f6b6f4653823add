/*
 * Registers each client connection under an ip:port id in a list and map shared by all instances,
 * then hands the comma-joined list of every registered id to the UpdateUi listener. run needs
 * setUpdateUiListener to have been called first, because updateOnlineList calls the listener
 * without checking it.
 */
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServerThread implements Runnable {

    Socket clientSocket = null;//普通Socket
    ServerSocket mServerSocket = null;
    String ip = null;
    int port = 0;
    String uid = null;

    /**
     * Static, so every connection adds to the same list; access in run is serialised by locking
     * it.
     */
    static ArrayList<String> uidArray = new ArrayList<String>();
    /**
     * Maps each id to the instance that registered it.
     */
    static ConcurrentHashMap<String, ServerThread> mHashMap = new ConcurrentHashMap<>();
    private String[][] dataArray = new String[180][112];
    private volatile boolean isDataReady =false;
    UpdateUi mUpdateUi = null;
    PrintWriter output = null;

    public ServerThread(Socket socket, ServerSocket mServerSocket,
                        String ip, int port) {
        this.clientSocket = socket;
        this.mServerSocket = mServerSocket;
        this.ip = ip;
        this.port = port;
        uid = ip + ":" + port;
    }


    public void run() {
        // One connection at a time adds itself and lists the others.
        synchronized (uidArray) {
            uidArray.add(uid);
            mHashMap.put(uid, this);
            updateOnlineList(output);
        }
    }

    public void setUpdateUiListener(UpdateUi l) {
        mUpdateUi = l;
    }


    private void updateOnlineList(PrintWriter output) {
        StringBuffer mStringBuffer = new StringBuffer();
        // Ids are joined with a comma between entries and none after the last, so ids a and b give
        // a,b.
        for (String s : uidArray) {
            mStringBuffer.append(s);
            if (uidArray.indexOf(s) != uidArray.size() - 1) {
                mStringBuffer.append(",");
            }
        }

        mUpdateUi.updateDevicesTable(String.valueOf(mStringBuffer));
    }

    interface UpdateUi {

        void appendText(String str);

        void updateDevicesTable(String str);

    }
}
