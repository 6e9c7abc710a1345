/*
 * Shows the subscribe layout. A click on the button calls BillingService.purchase on the main
 * thread, and its boolean result picks the bought or not-bought text for the status view.
 */
package biblia.de.estudos.gratis;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// Oferece a assinatura; a resposta da loja aparece na tela
public class SubscribeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);
        final TextView status = findViewById(R.id.subscribeStatus);
        findViewById(R.id.subscribeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status.setText(BillingService.purchase(SubscribeActivity.this) ? R.string.subscribe_bought : R.string.subscribe_not_bought);
            }
        });
    }
}
