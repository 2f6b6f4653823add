/*
 * Parses a CSV script file into one string grid per device, keyed by the device address found in a
 * row's third or later cell. startRead walks the rows in order: an address row opens a new block,
 * the first numeric row fixes the grid's row count, and each later data row fills the next grid
 * row from its non-blank cells. A block is stored in the map when the next address appears, and
 * the last one is stored in the finally block. Parsing state lives in fields, so it carries over
 * if startRead is called again; the channel counts and the last grid are then read through the
 * getters.
 */
import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScriptReadHelper {
    File csv;

    /**
     * board and ch only feed a label string; row and column are the write position in the current
     * grid and are reset to zero at each new address.
     */
    private int board = 1;
    private int ch = 1;
    private int row = 0;
    private int column = 0;

    private StringBuilder strBuilder;
    private String[][] dataArray;
    private HashMap<String, String[][]> map = new HashMap<>();
    /**
     * Maps each device address to its number of data columns, set when that device's grid is
     * allocated.
     */
    private HashMap<String, Integer> channel=new HashMap<>();
    private String ip;

    /**
     * Called once after a parse that read the file without an I/O error.
     */
    private ScriptReadHelper.onReadyListener listener = null;
    private String length;

    private boolean DEBUG=false;

    public interface onReadyListener{
        void notifyChangeState();
    }

    public ScriptReadHelper(String path){
        csv = new File(path);
    }

    public HashMap startRead() {
        CSVReader reader;
        try {
            if (csv != null) {
                reader = new CSVReader(new FileReader(csv));
                strBuilder=new StringBuilder();
                // The whole file is read into memory and the reader closed before parsing starts.
                List<String[]> myEntries = reader.readAll();
                reader.close();
                // rowLength is set once per call, by the first numeric cell, and then sizes the
                // grid of every device block; columnLength is reset at each address.
                int rowLength=0,columnLength=0;
                for (String[] str : myEntries) {
                    // Rows with an empty or no third cell hold no script data and are skipped.
                    if(str.length<3 || str[2].isEmpty()){
                        continue;
                    }
                    for (int index = 0; index < str.length; index++) {
                        // The first two cells of a row are never parsed.
                        if(index<2){
                            continue;
                        }
                        // A cell holding the 192.168. prefix starts a new device: the previous
                        // device's grid is saved under its address and the rest of this row is
                        // ignored.
                        if (str[index].contains("192.168.")) {
                            row = 0;
                            column = 0;
                            if (ip != null) {
                                map.put(ip, dataArray);
                            }
                            ip = str[index];
                            System.out.println(str[index] + " : ");
                            System.out.println("==========================");
                            columnLength=0;
                            break;
                        } else if (str[index].contains("CH") || str[index].contains("B")) {
                            break;
                        } else {
                            if (str[index].length() > 0 && rowLength == 0) {
                                rowLength = Integer.parseInt(str[index]);
                                break;
                            }
                            // The width comes from the last non-empty cell of the first data row:
                            // if that is index 113, columnLength is 114, the grid gets 113 columns
                            // and the device 112 channels, the count of cells from index 2 to 113.
                            if (columnLength == 0) {
                                for(int x=str.length-1;x>0;x--){
                                    if(!str[x].isEmpty()) {
                                        columnLength = x + 1;
                                        System.out.println(columnLength);
                                        dataArray = new String[rowLength][columnLength - 1];
                                        channel.put(ip, columnLength - 2);
                                        break;
                                    }
                                }
                            }
                            String text = "board" + String.format("%02d", board) + "ch" + String.format("%02d", ch) + "=" + str[index];
                            length = Integer.toHexString(text.length());
                            // Blank cells are not stored and do not advance column, so later
                            // values in the row shift left.
                            if (str[index] != null && !str[index].trim().equals("")) {
                                dataArray[row][column] = str[index];
                                strBuilder.append(str[index]);
                                if(DEBUG) {
                                    System.out.print("[" + row + "][" + column + "]=" + dataArray[row][column]);
                                }
                                ch++;
                                column++;
                            }
                            // Reaching the last index counted in columnLength ends a grid row, and
                            // the next row writes from column 0.
                            if (index == columnLength-1) {
                                board = 1;
                                row++;
                                column = 0;
                                if(DEBUG) {
                                    System.out.println(strBuilder.toString());
                                }
                                strBuilder.delete( 0,strBuilder.length() );
                            }
                        }
                    }
                }
                if (listener != null) {
                    listener.notifyChangeState();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // The last device block is never followed by another address, so it is stored here.
            // This runs even after a read error; an error in the script's content is then thrown
            // on to the caller.
            if (dataArray != null) {
                map.put(ip, dataArray);
                System.out.println("設備數量 : " + map.size() + ",腳本組數 : " + dataArray.length);
            }
        }
        return map;
    }
    private boolean verifyArray(String[][] dataArray){
        for(int index=0; index<180; index++) {
            for (int count = 0; count < 112; count++) {
                if(dataArray[index][count]==null){
                    return false;
                }
            }
        }
        return true;
    }

    public void setOnDataReadyListener(ScriptReadHelper.onReadyListener l){
        listener=l;
    }

    /**
     * Returns the grid of the last device allocated, not a combined one.
     */
    public String[][] getDataArray() {
        return dataArray;
    }

    public HashMap<String, Integer> getChannel() {
        return channel;
    }

    private static String addZeroForNum(@NotNull String str, int strLength) {
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);// 左補0
                str = sb.toString();
                strLen = str.length();
            }
        }
        return str;
    }
}
