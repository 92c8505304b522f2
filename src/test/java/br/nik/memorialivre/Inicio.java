/*
 * The start: opens the real MainActivity under Robolectric, which plays the Android host, with the
 * stand-in media provider over the folder -Dmidia and the stand-in Drive folder -Ddrive from
 * stubs/, takes the user's steps given in -Dpassos (separated by ";") and prints what the screen
 * shows after each one. Run it with the README's start command. Steps:
 *   permitir            grant the photo and video permission asked by the permission button
 *   tocar ID            tap the view with that id (btnAtualizar, filtroDuplicadas, btnEnviar…)
 *   marcar NOME         tick the row of that file
 *   pasta               pick the destination folder in the system picker (the stand-in Drive)
 *   dialogo sim|nao     answer the dialog on screen
 *   lixeira sim|nao     accept or refuse the system's trash request
 *   digitar TEXTO       type into the unlock key field
 */
package br.nik.memorialivre;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.nik.memorialivre.stubs.MediaStoreProvider;
import br.nik.memorialivre.stubs.PastaDoDriveProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Inicio {
    private MainActivity tela;

    @Test
    public void abrir() throws Exception {
        PastaDoDriveProvider.registrar(new File(System.getProperty("drive", "target/drive")));
        MediaStoreProvider.registrar(new File(System.getProperty("midia", "target/midia")));
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar();
        System.out.println("== " + tela.getTitle() + " ==");
        imprimir();
        for (String passo : System.getProperty("passos", "").split(";")) {
            if (passo.isBlank()) continue;
            System.out.println("\n== " + passo.trim() + " ==");
            fazer(passo.trim());
            esperar();
            imprimir();
        }
    }

    private void fazer(String passo) {
        String comando = passo.split(" ", 2)[0];
        String resto = passo.contains(" ") ? passo.split(" ", 2)[1] : "";
        ShadowActivity sombra = shadowOf(tela);
        switch (comando) {
            case "permitir":
                String[] permissoes = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissoes);
                tela.onRequestPermissionsResult(10, permissoes,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
                break;
            case "tocar":
                tela.findViewById(tela.getResources().getIdentifier(resto, "id", tela.getPackageName())).performClick();
                break;
            case "marcar":
                ViewGroup lista = tela.findViewById(R.id.listaMidia);
                for (int i = 0; i < lista.getChildCount(); i++) {
                    TextView nome = lista.getChildAt(i).findViewById(R.id.txtNome);
                    if (nome != null && nome.getText().toString().endsWith(" " + resto)) {
                        ((CheckBox) lista.getChildAt(i).findViewById(R.id.chkMidia)).performClick();
                    }
                }
                break;
            case "pasta":
                tela.findViewById(R.id.btnDestino).performClick();
                Intent pedido = sombra.getNextStartedActivityForResult().intent;
                sombra.receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(PastaDoDriveProvider.arvore())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                break;
            case "dialogo":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(resto.equals("sim")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "lixeira":
                if (resto.equals("sim")) MediaStoreProvider.confirmarLixeira();
                sombra.callOnActivityResult(sombra.getLastIntentSenderRequest().requestCode,
                        resto.equals("sim") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "digitar":
                ((TextView) tela.findViewById(R.id.edtChave)).setText(resto);
                break;
            default:
                System.out.println("Passo desconhecido: " + passo);
        }
    }

    /** Deixa o trabalho de fundo da tela terminar. */
    private void esperar() throws InterruptedException {
        for (int i = 0; i < 20 || tela.findViewById(R.id.progresso).getVisibility() != View.GONE && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void imprimir() {
        imprimir(tela.findViewById(android.R.id.content));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("-- diálogo --");
            imprimir(dialogo.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("(aviso: " + ShadowToast.getTextOfLatestToast() + ")");
            ShadowToast.reset();
        }
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String marca = v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(v instanceof Button && !(v instanceof CheckBox)
                    ? "[ " + ((TextView) v).getText() + (v.isEnabled() ? " ]" : " ] (inativo)")
                    : marca + ((TextView) v).getText());
        } else if (v instanceof CheckBox) {
            System.out.print(((CheckBox) v).isChecked() ? "[x] " : "[ ] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
