/*
 * Shows a toast for the given text. The duration code "L" gives a long toast; "S" or any other
 * string gives a short one.
 */
package app.contacts;

import android.content.Context;
import android.widget.Toast;

public class Notifier {

    private Context context;

    public Notifier(Context ctx) {
        this.context = ctx;
    }

    public void show(String msg, String duration){
        int dur = Toast.LENGTH_SHORT;
        switch (duration){
            case "S":
                dur = Toast.LENGTH_SHORT;
                break;
            case "L":
                dur = Toast.LENGTH_LONG;
                break;
        }
        Toast.makeText(context,msg,dur).show();
    }
}
