/*
 * Hosts SettingsFragment in the content area. On recreation the fragment manager restores the
 * fragment itself, so a new one is added only on first creation.
 */
package biblia.de.estudos.gratis;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Tela inicial: mostra as configurações
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
