/*
 * Stores a list of TrackPoint objects in an app-private file using Java serialization. saveItems
 * writes the whole list and replaces the file; loadItems reads the list back.
 */
package app.map.ui;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ObjectListStore {
     public ArrayList<TrackPoint> loadItems(Context ctx, String filename){

         ArrayList<TrackPoint> list=new ArrayList<>();

        try (FileInputStream fis = ctx.openFileInput(filename);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // The cast is unchecked. Any failure, such as a missing file or unreadable data, is
            // swallowed and returns the empty list, never null.
            list = (ArrayList<TrackPoint>) ois.readObject();

        } catch (Exception e) {
        }
        return list;

    }



    /**
     * Overwrites the app-private file. TrackPoint must be Serializable. A failed write deletes
     * the unfinished file and is passed on.
     */
    public  void saveItems(Context ctx, ArrayList<TrackPoint> list, String filename) throws IOException {

        try (FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(list);

        } catch (IOException e) {
            ctx.deleteFile(filename);
            throw e;
        }

    }


}
