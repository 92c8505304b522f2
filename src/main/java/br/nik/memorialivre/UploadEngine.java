/*
 * Copies media items into the folder tree picked in the system picker (through DocumentFile), and
 * checks which items have a copy there with the same name and size. A file already present with
 * the same name and size is not copied again; each copy is recorded in SentStore.
 */
package br.nik.memorialivre;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Envia para a pasta de destino (SAF) e confere as cópias. */
public class UploadEngine {

    /** Erro que impede o envio inteiro; a mensagem é para o usuário. */
    public static class ErroEnvio extends Exception {
        public ErroEnvio(String mensagem) { super(mensagem); }
    }

    public interface Ouvinte {
        void log(String mensagem);
        void progresso(int atual, int total);
    }

    public static class Resumo {
        public int enviados, pulados, falhas;

        public String texto() {
            return "Enviados: " + enviados + " · já estavam na pasta: " + pulados
                    + " · falhas: " + falhas;
        }
    }

    public static Resumo enviar(Context ctx, List<MediaItem> itens, Ouvinte ouvinte) throws ErroEnvio {
        DocumentFile pasta = abrirPasta(ctx);
        Set<String> existentes = listar(ctx, pasta);
        SentStore store = new SentStore(ctx);
        ContentResolver resolver = ctx.getContentResolver();
        Resumo resumo = new Resumo();
        for (int i = 0; i < itens.size(); i++) {
            MediaItem item = itens.get(i);
            if (existentes.contains(chave(item.nome, item.tamanho))) {
                resumo.pulados++;
                store.marcarEnviado(item);
                item.jaEnviado = true;
                ouvinte.log("Já estava na pasta: " + item.nome);
            } else {
                try {
                    // The original is opened first, so one that can't be read leaves no empty
                    // file in the folder.
                    try (InputStream in = resolver.openInputStream(item.uri)) {
                        if (in == null) throw new Exception("não consegui ler o arquivo");
                        String mime = item.mimeType != null ? item.mimeType : "application/octet-stream";
                        DocumentFile novo = pasta.createFile(mime, item.nome);
                        if (novo == null) throw new Exception("não consegui criar o arquivo na pasta");
                        try (OutputStream out = resolver.openOutputStream(novo.getUri())) {
                            if (out == null) throw new Exception("não consegui gravar na pasta");
                            byte[] buffer = new byte[64 * 1024];
                            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                        }
                    }
                    store.marcarEnviado(item);
                    item.jaEnviado = true;
                    existentes.add(chave(item.nome, item.tamanho));
                    resumo.enviados++;
                    ouvinte.log("Enviado: " + item.nome);
                } catch (Exception e) {
                    resumo.falhas++;
                    ouvinte.log("Falha ao enviar " + item.nome + ": "
                            + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
            ouvinte.progresso(i + 1, itens.size());
        }
        return resumo;
    }

    /** Devolve os itens com cópia de mesmo nome e tamanho na pasta e marca cada um. */
    public static List<MediaItem> verificarConfirmados(Context ctx, List<MediaItem> itens) throws ErroEnvio {
        Set<String> existentes = listar(ctx, abrirPasta(ctx));
        List<MediaItem> confirmados = new ArrayList<>();
        for (MediaItem item : itens) {
            item.confirmadoNoDestino = existentes.contains(chave(item.nome, item.tamanho));
            if (item.confirmadoNoDestino) confirmados.add(item);
        }
        return confirmados;
    }

    private static DocumentFile abrirPasta(Context ctx) throws ErroEnvio {
        Uri destino = new Prefs(ctx).destinoUri();
        if (destino == null) {
            throw new ErroEnvio("Nenhuma pasta de destino escolhida. Escolha a pasta \"Memória Livre\" no Google Drive.");
        }
        DocumentFile pasta = DocumentFile.fromTreeUri(ctx, destino);
        if (pasta == null) throw new ErroEnvio("Não consegui abrir a pasta de destino. Escolha a pasta de novo.");
        return pasta;
    }

    /** Nome e tamanho de cada arquivo da pasta, numa só consulta. */
    private static Set<String> listar(Context ctx, DocumentFile pasta) throws ErroEnvio {
        Uri filhos = DocumentsContract.buildChildDocumentsUriUsingTree(pasta.getUri(),
                DocumentsContract.getDocumentId(pasta.getUri()));
        Set<String> existentes = new HashSet<>();
        try (Cursor c = ctx.getContentResolver().query(filhos, new String[]{
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (c == null) throw new IllegalStateException("sem resposta");
            while (c.moveToNext()) existentes.add(chave(c.getString(0), c.getLong(1)));
        } catch (Exception e) {
            throw new ErroEnvio("Não consegui abrir a pasta de destino ("
                    + (e.getMessage() == null ? e.toString() : e.getMessage())
                    + "). Escolha a pasta de novo ou confira o app do Google Drive.");
        }
        return existentes;
    }

    private static String chave(String nome, long tamanho) { return nome + "|" + tamanho; }
}
