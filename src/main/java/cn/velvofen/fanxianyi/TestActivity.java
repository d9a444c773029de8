/*
 * Shows the activity_test layout and at once pops a short toast asking the user to set up a
 * wireless network.
 */
package cn.velvofen.fanxianyi;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Toast.makeText(this, "网络不可用，请设置无线网络~", Toast.LENGTH_SHORT).show();
    }
}
