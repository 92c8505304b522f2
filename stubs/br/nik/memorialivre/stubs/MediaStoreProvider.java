/*
 * STAND-IN, not Android's MediaProvider. It plays the "media" authority for the start and the
 * tests: images and videos live as real files in one local directory, are added with
 * ContentResolver.insert plus openOutputStream (as a camera app would), and are read back through
 * query (selection and sort order are ignored), openFile and getType. A trash request returns a
 * PendingIntent for the system's confirmation; confirmarLixeira() plays the user accepting it and
 * moves those files to the trash, after which queries no longer list them.
 */
package br.nik.memorialivre.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private static File pasta;
    private static final Map<Long, ContentValues> linhas = new TreeMap<>();
    private static final List<Uri> lixeiraPedida = new ArrayList<>();

    /** Registra o provedor sobre o diretório dado, no lugar do MediaStore do Android. */
    public static void registrar(File diretorio) {
        pasta = diretorio;
        pasta.mkdirs();
        linhas.clear();
        lixeiraPedida.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    /** O usuário aceita o último pedido de lixeira do sistema. */
    public static void confirmarLixeira() {
        for (Uri uri : lixeiraPedida) linhas.get(ContentUris.parseId(uri)).put(MediaColumns.IS_TRASHED, 1);
        lixeiraPedida.clear();
    }

    @Override public boolean onCreate() { return true; }

    private static boolean ehVideo(Uri uri) { return uri.getPathSegments().contains("video"); }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = linhas.size() + 1L;
        ContentValues linha = new ContentValues(values);
        linha.put(MediaColumns._ID, id);
        linha.put("video", ehVideo(uri) ? 1 : 0);
        linha.put(MediaColumns.IS_TRASHED, 0);
        linhas.put(id, linha);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues linha : linhas.values()) {
            if (linha.getAsInteger("video") != (ehVideo(uri) ? 1 : 0)
                    || linha.getAsInteger(MediaColumns.IS_TRASHED) == 1) continue;
            Object[] valores = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                valores[i] = projection[i].equals(MediaColumns.SIZE)
                        ? new File(pasta, linha.getAsString(MediaColumns._ID)).length()
                        : linha.get(projection[i]);
            }
            c.addRow(valores);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!linhas.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
        File arquivo = new File(pasta, String.valueOf(ContentUris.parseId(uri)));
        int modo = ParcelFileDescriptor.parseMode(mode);
        // Robolectric's ParcelFileDescriptor does not truncate, so a rewrite is emptied here first.
        if ((modo & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
            try {
                new FileOutputStream(arquivo).close();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(arquivo, modo | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public String getType(Uri uri) {
        ContentValues linha = linhas.get(ContentUris.parseId(uri));
        return linha == null ? null : linha.getAsString(MediaColumns.MIME_TYPE);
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

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
