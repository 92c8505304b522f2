/*
 * The start: opens the real MainActivity under Robolectric, which plays the Android host, with
 * the stand-in Drive folder and MediaStore from stubs/ installed, and prints what the first
 * screen shows. Run it with the README's start command.
 */
package br.nik.memorialivre;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.nik.memorialivre.stubs.MediaStoreProvider;
import br.nik.memorialivre.stubs.PastaDoDriveProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void abrir() throws Exception {
        File dados = Files.createTempDirectory("memorialivre").toFile();
        PastaDoDriveProvider.registrar(new File(dados, "drive"));
        MediaStoreProvider.registrar(new File(dados, "midia"));
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("== " + tela.getTitle() + " ==");
        imprimir(tela.findViewById(android.R.id.content));
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof android.widget.Button ? "[ " : "")
                    + ((TextView) v).getText() + (v instanceof android.widget.Button ? " ]" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
