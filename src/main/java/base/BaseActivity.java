package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity (their callers use only its members).
 */
public abstract class BaseActivity extends AppCompatActivity {
}
