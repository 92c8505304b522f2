/*
 * Reads the phone's photos and videos from MediaStore and sorts each into a group: a repeat of an
 * earlier file (same size and same sampled bytes), a large WhatsApp file, a photo that is too dark
 * or has too little edge detail (measured on a small downscaled copy), or good to keep. Also
 * answers which read permissions the app holds on this Android version.
 */
package br.nik.memorialivre;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Procura fotos e vídeos no MediaStore e separa em grupos. */
public class MediaScanner {

    /** Bytes lidos do começo e do fim de cada arquivo para comparar duplicadas. */
    private static final int AMOSTRA_BYTES = 64 * 1024;
    /** Lado maior, em pixels, da cópia reduzida usada para medir brilho e nitidez. */
    private static final int LADO_ANALISE = 128;
    /** Brilho médio (0 a 255) abaixo do qual a foto conta como escura. */
    private static final double BRILHO_MINIMO = 35;
    /** Diferença média entre vizinhos abaixo da qual a foto conta como borrada. */
    private static final double DETALHE_MINIMO = 3;

    /** O que a procura achou e o que a permissão não deixou ler. */
    public static class Resultado {
        public final List<MediaItem> itens = new ArrayList<>();
        public boolean imagensNegadas;
        public boolean videosNegados;
    }

    // ---- Permissões ----

    public static String[] permissoesNecessarias() {
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static boolean temPermissaoTotal(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33) {
            return tem(ctx, Manifest.permission.READ_MEDIA_IMAGES)
                    && tem(ctx, Manifest.permission.READ_MEDIA_VIDEO);
        }
        return tem(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Android 14+: o usuário liberou só algumas fotos e vídeos. */
    public static boolean temPermissaoParcial(Context ctx) {
        return Build.VERSION.SDK_INT >= 34 && !temPermissaoTotal(ctx)
                && tem(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    public static boolean temAlgumaPermissao(Context ctx) {
        for (String permissao : permissoesNecessarias()) {
            if (tem(ctx, permissao)) return true;
        }
        return false;
    }

    private static boolean tem(Context ctx, String permissao) {
        return ContextCompat.checkSelfPermission(ctx, permissao) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- Procura ----

    public static Resultado vasculhar(Context ctx) throws IOException {
        Resultado resultado = new Resultado();
        boolean parcial = temPermissaoParcial(ctx);
        if (Build.VERSION.SDK_INT >= 33) {
            resultado.imagensNegadas = !parcial && !tem(ctx, Manifest.permission.READ_MEDIA_IMAGES);
            resultado.videosNegados = !parcial && !tem(ctx, Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (!resultado.imagensNegadas) {
            ler(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, resultado.itens);
        }
        if (!resultado.videosNegados) {
            ler(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, resultado.itens);
        }
        // Grouped from the oldest, so the older file stays and its later repeats are duplicates;
        // listed from the newest.
        resultado.itens.sort((a, b) -> Long.compare(a.modificadoSeg, b.modificadoSeg));
        agrupar(ctx, resultado.itens);
        Collections.reverse(resultado.itens);
        return resultado;
    }

    private static void ler(Context ctx, Uri colecao, boolean video, List<MediaItem> itens) {
        boolean temCaminho = Build.VERSION.SDK_INT >= 29;
        String[] colunas = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                temCaminho ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DISPLAY_NAME,
                video ? MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
                        : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                video ? MediaStore.Video.VideoColumns.DURATION : MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
        };
        try (Cursor c = ctx.getContentResolver().query(colecao, colunas, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                long id = c.getLong(0);
                itens.add(new MediaItem(id, c.getString(1), temCaminho ? c.getString(2) : "",
                        c.getString(3), c.getLong(4), video ? c.getLong(5) : 0L, c.getLong(6),
                        c.getString(7), ContentUris.withAppendedId(colecao, id), video,
                        c.getInt(8), c.getInt(9)));
            }
        }
    }

    // ---- Grupos ----

    private static void agrupar(Context ctx, List<MediaItem> itens) {
        // Só arquivos com o mesmo tamanho de outro podem ser duplicados, então só eles são lidos.
        Map<Long, Integer> porTamanho = new HashMap<>();
        for (MediaItem item : itens) porTamanho.merge(item.tamanho, 1, Integer::sum);
        Map<String, MediaItem> originais = new HashMap<>();
        for (MediaItem item : itens) {
            if (item.tamanho > 0 && porTamanho.get(item.tamanho) > 1) {
                item.hashAmostra = hashAmostra(ctx, item);
                MediaItem original = item.hashAmostra.isEmpty() ? null
                        : originais.putIfAbsent(item.hashAmostra, item);
                if (original != null) {
                    item.grupo = MediaItem.GRUPO_DUPLICADA;
                    item.motivoGrupo = "mesmo conteúdo de " + original.nome;
                    continue;
                }
            }
            if (item.ehWhatsAppGrande()) {
                item.grupo = MediaItem.GRUPO_WHATSAPP_GRANDE;
                item.motivoGrupo = (item.video ? "vídeo" : "foto") + " grande do WhatsApp";
            } else if (!item.video) {
                String problema = problemaDaFoto(ctx, item);
                if (problema != null) {
                    item.grupo = MediaItem.GRUPO_BORRADA_OU_ESCURA;
                    item.motivoGrupo = problema;
                }
            }
        }
    }

    /** SHA-256 do tamanho e dos primeiros e últimos bytes; vazio se o arquivo não abre. */
    private static String hashAmostra(Context ctx, MediaItem item) {
        try (InputStream in = ctx.getContentResolver().openInputStream(item.uri)) {
            if (in == null) return "";
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(Long.toString(item.tamanho).getBytes());
            byte[] buffer = new byte[AMOSTRA_BYTES];
            sha.update(buffer, 0, ler(in, buffer));
            long pular = item.tamanho - 2L * AMOSTRA_BYTES;
            while (pular > 0) {
                long pulados = in.skip(pular);
                if (pulados <= 0) break;
                pular -= pulados;
            }
            sha.update(buffer, 0, ler(in, buffer));
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Enche o buffer até o fim do arquivo; devolve quantos bytes leu. */
    private static int ler(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        for (int n; total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0; ) {
            total += n;
        }
        return total;
    }

    /** Mede brilho e detalhe numa cópia pequena; devolve o motivo ou null se a foto está boa. */
    private static String problemaDaFoto(Context ctx, MediaItem item) {
        Bitmap bmp;
        try {
            BitmapFactory.Options opcoes = new BitmapFactory.Options();
            opcoes.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(item.uri)) {
                BitmapFactory.decodeStream(in, null, opcoes);
            }
            int maior = Math.max(opcoes.outWidth, opcoes.outHeight);
            if (maior <= 0) return null;
            opcoes = new BitmapFactory.Options();
            opcoes.inSampleSize = 1;
            while (maior / (opcoes.inSampleSize * 2) >= LADO_ANALISE) opcoes.inSampleSize *= 2;
            try (InputStream in = ctx.getContentResolver().openInputStream(item.uri)) {
                bmp = BitmapFactory.decodeStream(in, null, opcoes);
            }
        } catch (Exception e) {
            return null;
        }
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        bmp.recycle();
        double brilho = 0, detalhe = 0;
        int pares = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = luz(px[y * w + x]);
                brilho += l;
                if (x + 1 < w && y + 1 < h) {
                    detalhe += Math.abs(l - luz(px[y * w + x + 1])) + Math.abs(l - luz(px[(y + 1) * w + x]));
                    pares++;
                }
            }
        }
        brilho /= (double) w * h;
        if (brilho < BRILHO_MINIMO) return "foto muito escura";
        if (pares > 0 && detalhe / (2.0 * pares) < DETALHE_MINIMO) return "pouco detalhe, parece borrada";
        return null;
    }

    private static int luz(int cor) {
        return (299 * ((cor >> 16) & 0xff) + 587 * ((cor >> 8) & 0xff) + 114 * (cor & 0xff)) / 1000;
    }
}
