/*
 * Drives the real MainActivity under Robolectric, end to end, against two content providers
 * registered over temporary folders: the gallery read from midia and the destination tree written
 * to drive. Each test places image files in midia, opens the screen, taps views and answers the
 * folder picker, dialogs and the trash request, then checks texts, list order and the bytes that
 * land in drive. Background work is given time by idling the main looper in short rounds until the
 * progress view is gone. The expected groups and counts follow from MediaScanner's thresholds and
 * UploadEngine's name-and-size matching.
 */
package br.nik.memorialivre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.nik.memorialivre.stubs.MediaStoreProvider;
import br.nik.memorialivre.stubs.PastaDoDriveProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Fresh, empty folders for each test, created by the TemporaryFolder rule, so no file or copy
     * carries over between tests.
     */
    private File drive, midia;

    @Before
    public void instalarHospedeiro() throws Exception {
        drive = tmp.newFolder("drive");
        midia = tmp.newFolder("midia");
        // Registered before any abrir, so every screen built in a test reads and writes these two
        // folders.
        PastaDoDriveProvider.registrar(drive);
        MediaStoreProvider.registrar(midia);
    }

    // ---- Primeira tela, teste gratuito e desbloqueio ----

    @Test
    public void primeiraTelaMostraTesteECodigoDoAparelho() {
        MainActivity tela = abrir();
        assertEquals("Teste gratuito: restam 7 dias. Todas as funções estão liberadas.", texto(tela, R.id.txtTeste));
        assertTrue(texto(tela, R.id.txtCodigoAparelho).matches("Código deste aparelho: \\w{4}-\\w{4}-\\w{2}"));
    }

    @Test
    public void testeGuardaOInicioEPausaEnvioDepoisDe7Dias() {
        // The first opening stores the trial start; the second must keep that value, not restart
        // the count.
        abrir();
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        long inicio = prefs.inicioTesteMs();
        assertTrue(inicio > 0);
        abrir();
        assertEquals(inicio, prefs.inicioTesteMs());

        // A start three days back leaves 4 of the 7 days; eight days back is past the trial, so
        // sending and trash must be disabled.
        prefs.salvarInicioTesteMs(System.currentTimeMillis() - Duration.ofDays(3).toMillis());
        assertTrue(texto(abrir(), R.id.txtTeste).startsWith("Teste gratuito: restam 4 dias."));

        prefs.salvarInicioTesteMs(System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        MainActivity tela = abrir();
        assertTrue(texto(tela, R.id.txtTeste).startsWith("Teste gratuito terminado."));
        assertFalse(tela.findViewById(R.id.btnEnviar).isEnabled());
        assertFalse(tela.findViewById(R.id.btnLixeira).isEnabled());
        clicar(tela, R.id.btnEnviarBoas);
        assertEquals("Teste terminado. Desbloqueie para continuar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chaveVaziaOuErradaERecusada() {
        MainActivity tela = abrir();
        clicar(tela, R.id.btnDesbloquear);
        assertEquals("Cole a chave de desbloqueio primeiro.", ShadowToast.getTextOfLatestToast());
        ((TextView) tela.findViewById(R.id.edtChave)).setText("ABCDEFGHIJKLMNOP");
        clicar(tela, R.id.btnDesbloquear);
        assertEquals("Chave inválida para este aparelho.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.secaoDesbloqueio).getVisibility());
    }

    // ---- Permissões e procura ----

    @Test
    public void semPermissaoAvisaEOfereceOBotao() {
        MainActivity tela = abrir();
        assertTrue(texto(tela, R.id.txtPermissao).contains("ainda não concedida"));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.btnPermissao).getVisibility());

        // Android 14: o usuário liberou só algumas fotos; já dá para procurar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        adicionarFoto("parcial.png", "DCIM/Camera/", 100, foto(true, 200));
        tela = abrir();
        assertTrue(texto(tela, R.id.txtPermissao).startsWith("Permissão parcial"));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.btnPermissao).getVisibility());
        // With only the user-selected permission, MediaScanner.vasculhar marks neither images nor
        // videos as denied, so the file is still read and listed.
        assertEquals(List.of("parcial.png"), nomes(tela));
    }

    @Test
    public void atualizarListaAsFotosComDetalhes() {
        permitir();
        MainActivity tela = abrir();
        // Added after the screen opened, so only the refresh button can bring it into the list.
        adicionarFoto("praia.png", "DCIM/Camera/", 1_700_000_000L, foto(true, 200));
        clicar(tela, R.id.btnAtualizar);
        esperar(tela);
        assertEquals(List.of("praia.png"), nomes(tela));
        TextView detalhes = linha(tela, "praia.png").findViewById(R.id.txtDetalhes);
        assertTrue(detalhes.getText().toString().startsWith("Boa para guardar\n"));
        assertTrue(detalhes.getText().toString().endsWith("Pasta: DCIM/Camera/"));
    }

    @Test
    public void filtrosSeparamOsGrupos() {
        permitir();
        // Two files with the same bytes have the same size and sample hash; copia has the later
        // time, so after the oldest-first sort it is the repeat and original stays.
        byte[] boa = foto(true, 200);
        adicionarFoto("original.png", "DCIM/Camera/", 100, boa);
        adicionarFoto("copia.png", "Download/", 200, boa);
        // For a gray pixel of value v, luz gives (299 + 587 + 114) × v / 1000 = v, so a base of 10
        // keeps the mean brightness under the limit of 35.
        adicionarFoto("escura.png", "DCIM/Camera/", 300, foto(true, 10));
        // Without texture every neighbour difference is 0, so the detail measure is 0, under 3,
        // while brightness 180 passes.
        adicionarFoto("lisa.png", "DCIM/Camera/", 400, foto(false, 180));
        // Random bytes of 6 MiB under the WhatsApp media path; no other file has this size, so it
        // skips the duplicate check.
        byte[] grande = new byte[6 * 1024 * 1024];
        new Random(1).nextBytes(grande);
        adicionarFoto("IMG-WA0001.jpg", "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/", 500, grande);
        MainActivity tela = abrir();
        esperar(tela);

        // The list is newest first: times 500, 400, 300, 200, 100.
        assertEquals(List.of("IMG-WA0001.jpg", "lisa.png", "escura.png", "copia.png", "original.png"), nomes(tela));
        clicar(tela, R.id.filtroDuplicadas);
        assertEquals(List.of("copia.png"), nomes(tela));
        clicar(tela, R.id.filtroBorradas);
        assertEquals(List.of("lisa.png", "escura.png"), nomes(tela));
        clicar(tela, R.id.filtroWhatsApp);
        assertEquals(List.of("IMG-WA0001.jpg"), nomes(tela));
        clicar(tela, R.id.filtroBoas);
        // original is the first file with its hash, so it keeps the default group.
        assertEquals(List.of("original.png"), nomes(tela));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void miniaturaChegaAtéNaListaRedesenhadaDuranteACarga() {
        permitir();
        adicionarFoto("praia.png", "DCIM/Camera/", 100, foto(true, 200));
        // Thumbnails are held while the list loads and is redrawn by the filter tap; only then are
        // they released, and the new row must still receive its image.
        MediaStoreProvider.segurarMiniaturas();
        MainActivity tela = abrir();
        esperar(tela);
        clicar(tela, R.id.filtroBoas);
        MediaStoreProvider.liberarMiniaturas();
        ImageView miniatura = linha(tela, "praia.png").findViewById(R.id.imgMiniatura);
        esperarAte(tela, () -> miniatura.getDrawable() instanceof BitmapDrawable);
        assertTrue(miniatura.getDrawable() instanceof BitmapDrawable);
    }

    // ---- Pasta, envio, conferência e lixeira ----

    @Test
    public void pastaEscolhidaFicaDepoisDeReiniciar() {
        MainActivity tela = abrir();
        escolherPasta(tela);
        tela = abrir();
        // The condition is always false, so the loop runs all 1000 rounds, about five seconds of
        // sleep, before the reopened screen's folder text is checked.
        esperarAte(tela, () -> false);
        assertEquals("Pasta de destino no Drive: Memória Livre", texto(tela, R.id.txtDestino));
    }

    @Test
    public void enviarSemPastaPedeAPasta() {
        permitir();
        adicionarFoto("praia.png", "DCIM/Camera/", 100, foto(true, 200));
        MainActivity tela = abrir();
        esperar(tela);
        clicar(tela, R.id.btnSelecionarTodos);
        clicar(tela, R.id.btnEnviar);
        assertEquals("Escolha a pasta de destino no Drive.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enviarCopiaOsBytesEPulaOQueJaEsta() throws Exception {
        permitir();
        byte[] bytes = foto(true, 200);
        adicionarFoto("praia.png", "DCIM/Camera/", 100, bytes);
        MainActivity tela = abrir();
        esperar(tela);
        escolherPasta(tela);
        esperar(tela);
        clicar(tela, R.id.btnSelecionarTodos);
        clicar(tela, R.id.btnEnviar);
        esperar(tela);
        // The copy in drive must match the gallery file byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(new File(drive, "praia.png").toPath()));
        assertTrue(texto(tela, R.id.txtLog).contains("Enviados: 1 · já estavam na pasta: 0 · falhas: 0"));
        // On the second send, UploadEngine's listing already holds praia.png with the same size,
        // so the item counts as already in the folder and nothing is written.
        clicar(tela, R.id.btnEnviar);
        esperar(tela);
        assertTrue(texto(tela, R.id.txtLog).contains("Enviados: 0 · já estavam na pasta: 1 · falhas: 0"));
    }

    @Test
    public void arquivoQueNaoAbreFalhaSemPararOsOutrosNemDeixarArquivoVazio() {
        permitir();
        File a = adicionarFoto("a.png", "DCIM/Camera/", 100, foto(true, 200));
        adicionarFoto("b.png", "DCIM/Camera/", 200, foto(true, 190));
        MainActivity tela = abrir();
        esperar(tela);
        escolherPasta(tela);
        esperar(tela);
        // Deleted after the scan, so the row stays but opening it fails; UploadEngine opens the
        // source before createFile, so no empty a.png is left and b.png is still sent.
        assertTrue(a.delete());
        clicar(tela, R.id.btnSelecionarTodos);
        clicar(tela, R.id.btnEnviar);
        esperar(tela);
        assertTrue(texto(tela, R.id.txtLog).contains("Enviados: 1 · já estavam na pasta: 0 · falhas: 1"));
        assertEquals(List.of("b.png"), List.of(drive.list()));
    }

    @Test
    public void pastaQueNaoAbreDizOMotivoAoConferir() {
        permitir();
        adicionarFoto("praia.png", "DCIM/Camera/", 100, foto(true, 200));
        // A tree address with no provider behind it, so opening or listing the folder fails with
        // the ErroEnvio message checked below.
        new Prefs(RuntimeEnvironment.getApplication()).salvarDestino(Uri.parse("content://nao.existe/tree/x"));
        MainActivity tela = abrir();
        esperar(tela);
        clicar(tela, R.id.btnConferir);
        esperar(tela);
        assertTrue(texto(tela, R.id.txtLog).contains("Não consegui abrir a pasta de destino"));
    }

    @Test
    public void enviadoContinuaEnviadoNaNovaProcuraMasNaoComOutroTamanho() throws Exception {
        permitir();
        byte[] bytes = foto(true, 200);
        File arquivo = adicionarFoto("praia.png", "DCIM/Camera/", 100, bytes);
        MainActivity tela = abrir();
        esperar(tela);
        escolherPasta(tela);
        esperar(tela);
        clicar(tela, R.id.btnEnviarBoas);
        esperar(tela);

        tela = abrir();
        esperar(tela);
        assertTrue(estado(tela, "praia.png").startsWith("✓ Já enviado — cópia conferida"));

        // Same time, ten more bytes: the size changes, so the SentStore key no longer matches and
        // the file counts as not sent.
        gravar(arquivo, 100, java.util.Arrays.copyOf(bytes, bytes.length + 10));
        tela = abrir();
        esperar(tela);
        assertEquals("Ainda não enviado", estado(tela, "praia.png"));
    }

    @Test
    public void conferirMarcaSoAsCopiasQueEstaoNaPasta() {
        permitir();
        adicionarFoto("a.png", "DCIM/Camera/", 100, foto(true, 200));
        adicionarFoto("b.png", "DCIM/Camera/", 200, foto(true, 190));
        MainActivity tela = abrir();
        esperar(tela);
        escolherPasta(tela);
        esperar(tela);
        clicar(tela, R.id.btnEnviarBoas);
        esperar(tela);
        // Removing a's copy from drive means the check finds only b with the same name and size.
        assertTrue(new File(drive, "a.png").delete());
        clicar(tela, R.id.btnConferir);
        esperar(tela);
        assertTrue(estado(tela, "b.png").startsWith("✓ Já enviado — cópia conferida"));
        assertTrue(estado(tela, "a.png").startsWith("✓ Já enviado (toque em Conferir"));
    }

    @Test
    public void lixeiraLevaSoOsConferidosETiraDaLista() {
        permitir();
        byte[] boa = foto(true, 200);
        adicionarFoto("original.png", "DCIM/Camera/", 100, boa);
        adicionarFoto("copia.png", "Download/", 200, boa);
        adicionarFoto("escura.png", "DCIM/Camera/", 300, foto(true, 10));
        MainActivity tela = abrir();
        esperar(tela);
        escolherPasta(tela);
        esperar(tela);
        // The duplicates filter leaves only copia, so only it is selected and sent.
        clicar(tela, R.id.filtroDuplicadas);
        clicar(tela, R.id.btnSelecionarTodos);
        clicar(tela, R.id.btnEnviar);
        esperar(tela);

        clicar(tela, R.id.btnSelecionarLiberar);
        clicar(tela, R.id.btnLixeira);
        esperar(tela);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        String mensagem = ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
        assertTrue(mensagem, mensagem.startsWith("Mover 1 arquivo(s)"));
        assertTrue(mensagem, mensagem.contains("• 1 selecionado(s) sem cópia conferida ficam no celular."));
        ((AlertDialog) dialogo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.IntentSenderRequest pedido = shadowOf(tela).getLastIntentSenderRequest();
        // The provider is told to accept the trash request before the result reaches the screen,
        // as the system would after the user agrees.
        MediaStoreProvider.confirmarLixeira();
        shadowOf(tela).callOnActivityResult(pedido.requestCode, Activity.RESULT_OK, null);
        clicar(tela, R.id.filtroTodos);
        // copia went to the trash and leaves the list; escura and original stay on the phone.
        assertEquals(List.of("escura.png", "original.png"), nomes(tela));
    }

    // ---- Ajudantes: o que o usuário e o Android fazem ----

    private MainActivity abrir() {
        // setup takes the activity through create, start and resume; the idle then runs whatever
        // it posted.
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return tela;
    }

    private static void permitir() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    private static void idle() {
        // Advances the main looper's clock by 300 ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void clicar(MainActivity tela, int id) {
        tela.findViewById(id).performClick();
        idle();
    }

    private static void esperar(MainActivity tela) {
        // The progress view going GONE is taken as the sign that the screen's background work
        // ended.
        esperarAte(tela, () -> tela.findViewById(R.id.progresso).getVisibility() == View.GONE);
    }

    /** Deixa as tarefas de fundo da tela rodarem até a condição valer (ou um tempo curto passar). */
    private static void esperarAte(MainActivity tela, BooleanSupplier pronto) {
        // At least 20 rounds, then up to 1000 while the condition is false; each 5 ms sleep lets
        // worker threads progress, and after about five seconds it returns without failing.
        for (int i = 0; i < 20 || !pronto.getAsBoolean() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** O seletor de pastas do Android devolve a pasta do Drive. */
    private static void escolherPasta(MainActivity tela) {
        clicar(tela, R.id.btnDestino);
        ShadowActivity sombra = shadowOf(tela);
        Intent pedido = sombra.getNextStartedActivityForResult().intent;
        // The destination button must ask the system for a folder tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pedido.getAction());
        // Returns the drive tree with read and write grants, as the system picker does.
        sombra.receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(PastaDoDriveProvider.arvore())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
    }

    /** Uma foto PNG de 64×64: com textura (detalhe) ou lisa, com o brilho dado. */
    private static byte[] foto(boolean textura, int brilho) {
        // Seeded with the brightness, so the same arguments always give the same bytes: two calls
        // of foto(true, 200) make identical files.
        Random r = new Random(brilho);
        int[] px = new int[64 * 64];
        for (int i = 0; i < px.length; i++) {
            // Noise from −30 to +29 around the base, clamped to 0..255.
            int v = textura ? Math.max(0, Math.min(255, brilho + r.nextInt(60) - 30)) : brilho;
            px[i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // With a 64-pixel side, MediaScanner's inSampleSize stays 1, since 64 / 2 = 32 is under
        // 128, so the whole image is measured.
        Bitmap.createBitmap(px, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Guarda uma foto na pasta da galeria, como a câmera ou o WhatsApp fariam. */
    private File adicionarFoto(String nome, String pasta, long modificadoSeg, byte[] bytes) {
        File arquivo = new File(new File(midia, pasta), nome);
        arquivo.getParentFile().mkdirs();
        gravar(arquivo, modificadoSeg, bytes);
        return arquivo;
    }

    private static void gravar(File arquivo, long modificadoSeg, byte[] bytes) {
        try {
            Files.write(arquivo.toPath(), bytes);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // setLastModified takes milliseconds, hence seconds × 1000; the test fails if the file
        // system refuses the time.
        assertTrue(arquivo.setLastModified(modificadoSeg * 1000));
    }

    private static String texto(MainActivity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static List<String> nomes(MainActivity tela) {
        List<String> nomes = new ArrayList<>();
        ViewGroup lista = tela.findViewById(R.id.listaMidia);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView nome = lista.getChildAt(i).findViewById(R.id.txtNome);
            // Drops the first word and its space from the row text, leaving the file name.
            if (nome != null) nomes.add(nome.getText().toString().replaceFirst("^\\S+ ", ""));
        }
        return nomes;
    }

    private static View linha(MainActivity tela, String nome) {
        ViewGroup lista = tela.findViewById(R.id.listaMidia);
        // Relies on each list child having a name view, so a name's position in nomes is its child
        // index.
        return lista.getChildAt(nomes(tela).indexOf(nome));
    }

    private static String estado(MainActivity tela, String nome) {
        return ((TextView) linha(tela, nome).findViewById(R.id.txtEstado)).getText().toString();
    }
}
