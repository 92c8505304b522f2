/*
 * Holds one gallery entry's fixed metadata plus mutable state for selection, upload status and a
 * classification group. The WhatsApp flag is computed once in the constructor from the path,
 * bucket and name.
 */
package br.nik.memorialivre;

import android.net.Uri;

import java.util.Locale;

/** Um vídeo ou imagem da galeria. */
public class MediaItem {
    /**
     * The group codes are stored in grupo. nomeGrupo maps any value not listed here to the label
     * "Boa para guardar".
     */
    public static final int GRUPO_BOA = 0;
    public static final int GRUPO_DUPLICADA = 1;
    public static final int GRUPO_BORRADA_OU_ESCURA = 2;
    public static final int GRUPO_WHATSAPP_GRANDE = 3;

    public final long id;
    public final String nome, caminhoRelativo, bucket, mimeType;
    public final long tamanho, duracaoMs, modificadoSeg;
    public final Uri uri;
    public final boolean video;
    public final int largura, altura;
    public boolean selecionado;
    public boolean jaEnviado;
    public boolean confirmadoNoDestino;
    public int grupo = GRUPO_BOA;
    public String motivoGrupo = "";
    public String hashAmostra = "";

    private final boolean whatsapp;

    public MediaItem(long id, String nome, String caminhoRelativo, String bucket,
                     long tamanho, long duracaoMs, long modificadoSeg, String mimeType,
                     Uri uri, boolean video, int largura, int altura) {
        this.id = id;
        // Null text fields become defaults so the concatenation below cannot fail. mimeType and
        // uri are kept exactly as passed.
        this.nome = nome != null ? nome : "arquivo";
        this.caminhoRelativo = caminhoRelativo != null ? caminhoRelativo : "";
        this.bucket = bucket != null ? bucket : "";
        this.tamanho = tamanho;
        this.duracaoMs = duracaoMs;
        this.modificadoSeg = modificadoSeg;
        this.mimeType = mimeType;
        this.uri = uri;
        this.video = video;
        this.largura = largura;
        this.altura = altura;
        // This is a case-insensitive substring match, so a bucket named "WhatsApp Video" sets the
        // flag.
        this.whatsapp = (this.caminhoRelativo + " " + this.bucket + " " + this.nome)
                .toLowerCase(Locale.ROOT).contains("whatsapp");
    }

    public String chaveEnviado() {
        // For example, video id 42 of 1000 bytes modified at 1700000000 gives
        // "v|42|1000|1700000000". A change in size or modification time yields a different key.
        return (video ? "v" : "i") + "|" + id + "|" + tamanho + "|" + modificadoSeg;
    }

    public boolean ehWhatsApp() { return whatsapp; }

    public boolean ehWhatsAppGrande() {
        if (!whatsapp) return false;
        // The thresholds are 10 MiB for videos and 5 MiB for images.
        return video ? tamanho >= 10L * 1024L * 1024L : tamanho >= 5L * 1024L * 1024L;
    }

    public String nomeGrupo() {
        switch (grupo) {
            case GRUPO_DUPLICADA: return "Duplicada";
            case GRUPO_BORRADA_OU_ESCURA: return "Borrada ou escura";
            case GRUPO_WHATSAPP_GRANDE: return "WhatsApp grande";
            default: return "Boa para guardar";
        }
    }
}
