/*
 * STAND-IN, not Android's MediaProvider. It plays the "media" authority for the start and the
 * tests over one local folder of photos and videos: each file below it is a row whose columns
 * (name, folder, bucket, size, date, mime type, an image's width and height) are read from the
 * file itself at each query. Bytes and thumbnails come from the file. A trash request returns a
 * PendingIntent for the system's confirmation; confirmarLixeira() plays the user accepting it,
 * after which those files leave the rows (the files themselves stay on disk). segurarMiniaturas()
 * holds thumbnail requests until liberarMiniaturas(), so the screen can change while they load.
 */
package br.nik.memorialivre.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

public class MediaStoreProvider extends ContentProvider {
    private static File pasta;
    /** Cada arquivo ganha um id na primeira vez que aparece e o mantém. */
    private static final Map<File, Long> ids = new HashMap<>();
    private static final Set<Long> naLixeira = new HashSet<>();
    private static final List<Uri> lixeiraPedida = new ArrayList<>();
    private static volatile CountDownLatch miniaturasLiberadas = new CountDownLatch(0);

    /** Registra o provedor sobre o diretório dado, no lugar do MediaStore do Android. */
    public static void registrar(File diretorio) {
        pasta = diretorio;
        pasta.mkdirs();
        ids.clear();
        naLixeira.clear();
        lixeiraPedida.clear();
        miniaturasLiberadas = new CountDownLatch(0);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    /** O usuário aceita o último pedido de lixeira do sistema. */
    public static void confirmarLixeira() {
        for (Uri uri : lixeiraPedida) naLixeira.add(ContentUris.parseId(uri));
        lixeiraPedida.clear();
    }

    /** Miniaturas pedidas daqui em diante esperam por liberarMiniaturas(). */
    public static void segurarMiniaturas() {
        miniaturasLiberadas = new CountDownLatch(1);
    }

    public static void liberarMiniaturas() {
        miniaturasLiberadas.countDown();
    }

    @Override public boolean onCreate() { return true; }

    private static String mime(File f) {
        String tipo = URLConnection.guessContentTypeFromName(f.getName().toLowerCase());
        if (tipo == null && f.getName().toLowerCase().endsWith(".mp4")) tipo = "video/mp4";
        return tipo;
    }

    /** Os arquivos de foto ou de vídeo abaixo da pasta, fora os que foram para a lixeira. */
    private static Map<Long, File> arquivos(boolean video) {
        Map<Long, File> achados = new TreeMap<>();
        List<File> pendentes = new ArrayList<>(List.of(pasta));
        while (!pendentes.isEmpty()) {
            File[] filhos = pendentes.remove(pendentes.size() - 1).listFiles();
            if (filhos == null) continue;
            Arrays.sort(filhos);
            for (File f : filhos) {
                if (f.isDirectory()) {
                    pendentes.add(f);
                    continue;
                }
                String tipo = mime(f);
                if (tipo == null || !tipo.startsWith(video ? "video/" : "image/")) continue;
                long id = ids.computeIfAbsent(f, k -> ids.size() + 1L);
                if (!naLixeira.contains(id)) achados.put(id, f);
            }
        }
        return achados;
    }

    private static File arquivo(Uri uri) throws FileNotFoundException {
        for (Map.Entry<File, Long> e : ids.entrySet()) {
            if (e.getValue() == ContentUris.parseId(uri) && !naLixeira.contains(e.getValue())) return e.getKey();
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        for (Map.Entry<Long, File> e : arquivos(uri.getPathSegments().contains("video")).entrySet()) {
            File f = e.getValue();
            String pai = pasta.toURI().relativize(f.getParentFile().toURI()).getPath();
            BitmapFactory.Options medidas = new BitmapFactory.Options();
            medidas.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), medidas);
            Object[] valores = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaColumns._ID: valores[i] = e.getKey(); break;
                    case MediaColumns.DISPLAY_NAME: valores[i] = f.getName(); break;
                    case MediaColumns.RELATIVE_PATH: valores[i] = pai; break;
                    case MediaColumns.BUCKET_DISPLAY_NAME: valores[i] = f.getParentFile().getName(); break;
                    case MediaColumns.SIZE: valores[i] = f.length(); break;
                    case MediaColumns.DATE_MODIFIED: valores[i] = f.lastModified() / 1000; break;
                    case MediaColumns.MIME_TYPE: valores[i] = mime(f); break;
                    case MediaColumns.WIDTH: valores[i] = Math.max(medidas.outWidth, 0); break;
                    case MediaColumns.HEIGHT: valores[i] = Math.max(medidas.outHeight, 0); break;
                    default: valores[i] = null;
                }
            }
            c.addRow(valores);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String filtro, Bundle opcoes)
            throws FileNotFoundException {
        if (opcoes != null && opcoes.containsKey(ContentResolver.EXTRA_SIZE)) {
            try {
                miniaturasLiberadas.await();
            } catch (InterruptedException e) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        return super.openTypedAssetFile(uri, filtro, opcoes);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mime(arquivo(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_trash_request".equals(method)) return null;
        ClipData uris = extras.getParcelable("clip_data");
        lixeiraPedida.clear();
        for (int i = 0; i < uris.getItemCount(); i++) lixeiraPedida.add(uris.getItemAt(i).getUri());
        Intent confirmacao = new Intent("br.nik.memorialivre.stubs.CONFIRMAR_LIXEIRA");
        confirmacao.setClipData(uris);
        Bundle resposta = new Bundle();
        resposta.putParcelable("result",
                PendingIntent.getActivity(getContext(), 0, confirmacao, PendingIntent.FLAG_IMMUTABLE));
        return resposta;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
