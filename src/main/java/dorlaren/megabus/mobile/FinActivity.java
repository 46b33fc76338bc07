/*
 * Finishes itself as soon as it is created, so starting it shows nothing.
 */
package dorlaren.megabus.mobile;

import android.app.Activity;
import android.os.Bundle;

public class FinActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }


}
