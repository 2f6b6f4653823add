/*
 * Opens a socket to the given host on Constants.PORT and sends text lines over it. connectServer
 * must run first; if it fails, out stays null and dataOutput sends nothing without any error.
 */
package network;

import common.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class NetworkTransHelper {
    private Socket socket;
    private String ip;
    private PrintWriter out;

    public NetworkTransHelper(String ip) {
        this.ip = ip;
    }

    public void connectServer() {
        try {
            socket = new Socket(ip, Constants.PORT);
            out = new PrintWriter(socket.getOutputStream());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    public void dataOutput(String output) {

        if (out != null) {
            // Each message is flushed at once, so it is sent without waiting for later writes.
            out.println(output);
            out.flush();
        }

    }

    public void closeServer() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Socket getSocket() {
        return socket;
    }

}
