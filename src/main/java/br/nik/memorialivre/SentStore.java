/*
 * Persistent record of the files already copied to the destination, one entry per
 * MediaItem.chaveEnviado(), so a changed file (other size or date) counts as not sent.
 */
package br.nik.memorialivre;

import android.content.Context;
import android.content.SharedPreferences;

/** Registro local dos arquivos já enviados. */
public class SentStore {
    private static final String ARQUIVO = "memoria_livre_enviados";

    private final SharedPreferences sp;

    public SentStore(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE);
    }

    public boolean jaEnviado(MediaItem item) { return sp.contains(item.chaveEnviado()); }

    public void marcarEnviado(MediaItem item) {
        sp.edit().putLong(item.chaveEnviado(), System.currentTimeMillis()).apply();
    }
}
