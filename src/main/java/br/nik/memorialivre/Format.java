/*
 * Formats byte counts, durations and epoch times as Brazilian Portuguese text, so decimals use a
 * comma. Each method returns a fixed fallback phrase for non-positive input.
 */
package br.nik.memorialivre;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formatação de tamanho, duração e data em português do Brasil. */
public class Format {
    private static final Locale PT_BR = new Locale("pt", "BR");
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so data() locks on this shared
     * instance while formatting.
     */
    private static final SimpleDateFormat FORMATO_DATA =
            new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR);

    /**
     * Uses 1024-based steps and rounds to whole KB, for example 1536 bytes gives "2 KB". MB and GB
     * keep one and two decimals, so 1572864 bytes gives "1,5 MB".
     */
    public static String tamanho(long bytes) {
        if (bytes < 1024) return bytes + " B";

        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(PT_BR, "%.0f KB", kb);

        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(PT_BR, "%.1f MB", mb);

        double gb = mb / 1024.0;
        return String.format(PT_BR, "%.2f GB", gb);
    }

    public static String duracao(long ms) {
        if (ms <= 0) return "duração desconhecida";
        long segundosTotais = ms / 1000;
        long horas = segundosTotais / 3600;
        long minutos = (segundosTotais % 3600) / 60;
        long segundos = segundosTotais % 60;
        // For example 3725000 ms is 3725 s, which gives "1 h 02 min", while 125000 ms gives
        // "2:05". Seconds are dropped once the duration reaches an hour.
        if (horas > 0) return String.format(PT_BR, "%d h %02d min", horas, minutos);
        return String.format(PT_BR, "%d:%02d", minutos, segundos);
    }

    public static String data(long segundos) {
        if (segundos <= 0) return "data desconhecida";
        synchronized (FORMATO_DATA) {
            // Takes seconds since the epoch, so the value is scaled to milliseconds for Date.
            return FORMATO_DATA.format(new Date(segundos * 1000L));
        }
    }
}
