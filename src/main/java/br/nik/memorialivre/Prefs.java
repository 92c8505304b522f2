/*
 * The app's saved settings in one SharedPreferences file: the trial's start time, the unlock key
 * and the destination folder picked in the system picker. Missing values read as 0 or null.
 */
package br.nik.memorialivre;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Configurações salvas do app. */
public class Prefs {
    private static final String ARQUIVO = "memoria_livre";
    private static final String INICIO_TESTE = "inicio_teste_ms";
    private static final String CHAVE_LICENCA = "chave_licenca";
    private static final String DESTINO = "destino_uri";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE);
    }

    public long inicioTesteMs() { return sp.getLong(INICIO_TESTE, 0L); }

    public void salvarInicioTesteMs(long ms) { sp.edit().putLong(INICIO_TESTE, ms).apply(); }

    public String chaveLicenca() { return sp.getString(CHAVE_LICENCA, null); }

    public void salvarChaveLicenca(String chave) { sp.edit().putString(CHAVE_LICENCA, chave).apply(); }

    public Uri destinoUri() {
        String texto = sp.getString(DESTINO, null);
        return texto == null ? null : Uri.parse(texto);
    }

    public void salvarDestino(Uri destino) {
        sp.edit().putString(DESTINO, destino == null ? null : destino.toString()).apply();
    }
}
