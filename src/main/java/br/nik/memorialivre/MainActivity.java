package br.nik.memorialivre;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tela principal: lista as fotos e vídeos do celular agrupados por utilidade
 * (boas para guardar, duplicadas, borradas/escuras, WhatsApp grandes),
 * permite conferir se já foram enviados ao Drive, envia os selecionados ao
 * destino escolhido (SAF) e move para a lixeira os que já têm cópia conferida
 * no destino (MediaStore.createTrashRequest, Android 11+) — só depois da
 * confirmação do sistema, pedida pelo usuário.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries a different code.
     */
    private static final int PEDIDO_PERMISSAO = 10;

    private Prefs prefs;
    private LicenseManager licenca;

    private LinearLayout listaMidiaContainer;
    private TextView txtTeste;
    private View secaoDesbloqueio;
    private TextView txtCodigoAparelho;
    private EditText edtChave;
    private TextView txtPermissao;
    private TextView txtDestino;
    private TextView txtResumo;
    private TextView txtGrupos;
    private TextView txtFiltro;
    private TextView txtVazio;
    private TextView txtLog;
    private Button btnPermissao;
    private Button btnEnviar;
    private Button btnLixeira;
    private Button btnAtualizar;
    private Button btnConferir;
    private ProgressBar progresso;

    /**
     * Single worker thread, so a scan, a copy check, a send and a trash check never overlap and
     * run in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Separate two-thread pool for thumbnails and the folder-name lookup, so this light work is
     * not queued behind a long scan or send on the main executor.
     */
    private final ExecutorService executorMiniaturas = Executors.newFixedThreadPool(2);

    /**
     * Every item from the last scan, in scan order; selection counters, group totals and the send
     * and trash lists are built from this list.
     */
    private final List<MediaItem> todos = new ArrayList<>();
    private final List<MediaItem> visiveis = new ArrayList<>();
    /**
     * Capacity is counted in kilobytes, as sizeOf below shows, so 12 * 1024 allows about 12 MB of
     * thumbnails.
     */
    private final LruCache<String, Bitmap> cacheMiniaturas = new LruCache<String, Bitmap>(12 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            // Cost in whole KB, rounded down. A 112×112 bitmap at 4 bytes per pixel is 50176
            // bytes, which counts as 49, so about 250 such thumbnails fit before the least
            // recently used ones are evicted.
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Keys of thumbnails being loaded right now, each with its list generation; it is synchronized
     * because the UI thread adds keys and pool threads remove them.
     */
    private final Set<String> miniaturasEmCurso = Collections.synchronizedSet(new HashSet<String>());
    /** Quantos itens já ganharam linha na tela (o resto vem sob demanda). */
    private int desenhados;
    /**
     * Number of rows each page adds, both on redraw and on each "Mostrar mais" tap.
     */
    private static final int ITENS_POR_PAGINA = 60;
    /**
     * Requested thumbnail edge in pixels, passed to loadThumbnail as a square size.
     */
    private static final int MINIATURA_PX = 112;
    /** Geração da lista atual; miniaturas de listas antigas são descartadas. */
    private int geracaoLista;
    /**
     * True while background work owns the screen; entry points return early while it is set, and
     * atualizarBotoes disables the buttons.
     */
    private boolean ocupado;
    private int qtdSelecionados;
    private long bytesSelecionados;
    /**
     * Counts only the items in visiveis whose copy was checked, so the number changes when the
     * filter changes.
     */
    private int qtdConferidosFiltro;
    /**
     * Index of the active filter; it also indexes botoesFiltro for the highlight.
     */
    private int filtroAtual = FILTRO_TODOS;

    /**
     * Filter codes 1 to 3 and 4 map to item groups 1, 2, 3 and 0 in passaNoFiltro; FILTRO_TODOS
     * shows every group.
     */
    private static final int FILTRO_TODOS = 0;
    private static final int FILTRO_DUPLICADAS = 1;
    private static final int FILTRO_BORRADAS = 2;
    private static final int FILTRO_WHATSAPP = 3;
    private static final int FILTRO_BOAS = 4;

    private List<MediaItem> aguardandoLixeira = new ArrayList<>();

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED; registering later in a click handler would throw.
     */
    private final ActivityResultLauncher<Intent> escolherPasta =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null
                                && result.getData().getData() != null) {
                            Uri arvore = result.getData().getData();
                            // Keeps only the read and write grant bits from the returned intent,
                            // the only flags takePersistableUriPermission accepts.
                            int flags = result.getData().getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            try {
                                // Persisting the grant lets the folder stay usable after a
                                // restart. If Android refuses, the URI is still saved below and
                                // only a warning is logged.
                                getContentResolver().takePersistableUriPermission(arvore, flags);
                            } catch (SecurityException e) {
                                log("Aviso: o Android não deixou guardar a permissão da pasta; pode ser preciso escolhê-la de novo depois.");
                            }
                            prefs.salvarDestino(arvore);
                            mostrarDestino();
                            log("Pasta de destino escolhida. Conferindo o nome dela…");
                            // A rescan with a destination set ends in conferirEmSegundoPlano, so
                            // picking a folder also rechecks which items are already there.
                            if (MediaScanner.temAlgumaPermissao(this)) {
                                procurarMidia();
                            }
                        } else {
                            log("Escolha de pasta cancelada.");
                        }
                    });

    /**
     * Receives the system trash dialog's answer; only RESULT_OK means the files were moved.
     */
    private final ActivityResultLauncher<IntentSenderRequest> confirmarLixeira =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            int qtd = aguardandoLixeira.size();
                            todos.removeAll(aguardandoLixeira);
                            log(qtd + " arquivo(s) movido(s) para a lixeira do Android. Eles "
                                    + "ficam recuperáveis por um tempo na lixeira e a cópia no Drive permanece.");
                            Toast.makeText(this, "Movidos para a lixeira.", Toast.LENGTH_LONG).show();
                        } else {
                            log("Você cancelou a confirmação do Android. Nada foi movido para a lixeira.");
                        }
                        // Cleared on both outcomes so a later result cannot act on an old batch.
                        aguardandoLixeira = new ArrayList<>();
                        // Rebuilds visiveis and redraws, so trashed rows disappear and the
                        // counters match the shorter list.
                        aplicarFiltro();
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = new Prefs(this);
        licenca = new LicenseManager(this);
        licenca.garantirInicioDoTeste();

        View raiz = findViewById(android.R.id.content);
        listaMidiaContainer = findViewById(R.id.listaMidia);
        txtTeste = raiz.findViewById(R.id.txtTeste);
        secaoDesbloqueio = raiz.findViewById(R.id.secaoDesbloqueio);
        txtCodigoAparelho = raiz.findViewById(R.id.txtCodigoAparelho);
        edtChave = raiz.findViewById(R.id.edtChave);
        txtPermissao = raiz.findViewById(R.id.txtPermissao);
        txtDestino = raiz.findViewById(R.id.txtDestino);
        txtResumo = raiz.findViewById(R.id.txtResumo);
        txtGrupos = raiz.findViewById(R.id.txtGrupos);
        txtFiltro = raiz.findViewById(R.id.txtFiltro);
        txtVazio = raiz.findViewById(R.id.txtVazio);
        txtLog = raiz.findViewById(R.id.txtLog);
        btnPermissao = raiz.findViewById(R.id.btnPermissao);
        btnEnviar = raiz.findViewById(R.id.btnEnviar);
        btnLixeira = raiz.findViewById(R.id.btnLixeira);
        btnAtualizar = raiz.findViewById(R.id.btnAtualizar);
        btnConferir = raiz.findViewById(R.id.btnConferir);
        progresso = raiz.findViewById(R.id.progresso);

        // botoesFiltro is a field initialized at construction, so the array already exists here
        // even though its declaration appears further down.
        botoesFiltro[FILTRO_TODOS] = raiz.findViewById(R.id.filtroTodos);
        botoesFiltro[FILTRO_DUPLICADAS] = raiz.findViewById(R.id.filtroDuplicadas);
        botoesFiltro[FILTRO_BORRADAS] = raiz.findViewById(R.id.filtroBorradas);
        botoesFiltro[FILTRO_WHATSAPP] = raiz.findViewById(R.id.filtroWhatsApp);
        botoesFiltro[FILTRO_BOAS] = raiz.findViewById(R.id.filtroBoas);
        for (int i = 0; i < botoesFiltro.length; i++) {
            // Copies the loop index into a per-iteration local so each listener captures its own
            // filter code.
            int filtro = i;
            botoesFiltro[i].setOnClickListener(v -> tocarFiltro(filtro));
        }

        Button btnDestino = raiz.findViewById(R.id.btnDestino);
        Button btnSelTodos = raiz.findViewById(R.id.btnSelecionarTodos);
        Button btnLimpar = raiz.findViewById(R.id.btnLimparSelecao);

        raiz.findViewById(R.id.btnDesbloquear).setOnClickListener(v -> desbloquear());
        btnPermissao.setOnClickListener(v -> pedirPermissao());
        btnDestino.setOnClickListener(v -> abrirSeletorDePasta());
        btnAtualizar.setOnClickListener(v -> procurarMidia());

        btnConferir.setOnClickListener(v -> conferirEnviados());
        Button btnSelEnviados = raiz.findViewById(R.id.btnSelecionarEnviados);
        // Touches only items in the current filter and sets each one's selection to match its
        // checked flag, clearing unchecked ones; selections in other filters are left as they are
        // and still count toward send and trash.
        btnSelEnviados.setOnClickListener(v -> {
            int marcados = 0;
            for (MediaItem item : visiveis) {
                item.selecionado = item.confirmadoNoDestino;
                if (item.selecionado) marcados++;
            }
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log(marcados == 0
                    ? "Nenhum arquivo com cópia conferida neste filtro. Toque em "
                    + "\"Conferir já enviados no Drive\" primeiro."
                    : "Selecionados " + marcados + " arquivo(s) já enviado(s) e conferido(s). "
                    + "Agora toque em \"Mover enviados para a lixeira\".");
        });

        btnSelTodos.setOnClickListener(v -> {
            for (MediaItem item : visiveis) item.selecionado = true;
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log("Selecionados todos os " + visiveis.size() + " arquivo(s) do filtro atual.");
        });

        btnLimpar.setOnClickListener(v -> {
            for (MediaItem item : todos) item.selecionado = false;
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log("Seleção limpa.");
        });

        btnEnviar.setOnClickListener(v -> enviarSelecionados());

        btnLixeira.setOnClickListener(v -> prepararLixeira());

        raiz.findViewById(R.id.btnEnviarBoas).setOnClickListener(v -> enviarBoas());
        raiz.findViewById(R.id.btnSelecionarLiberar).setOnClickListener(v -> {
            int marcados = 0;
            for (MediaItem item : todos) {
                // Grupos 1, 2 e 3: duplicadas, borradas/escuras e WhatsApp grandes.
                item.selecionado = item.grupo == MediaItem.GRUPO_DUPLICADA
                        || item.grupo == MediaItem.GRUPO_BORRADA_OU_ESCURA
                        || item.grupo == MediaItem.GRUPO_WHATSAPP_GRANDE;
                if (item.selecionado) marcados++;
            }
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log(marcados == 0
                    ? "Nenhuma duplicada, foto ruim ou arquivo grande do WhatsApp na lista. "
                    + "Toque em \"Procurar e analisar\" de novo depois de tirar mais fotos."
                    : "Selecionados " + marcados + " arquivo(s) para liberar espaço "
                    + "(duplicadas, borradas/escuras e WhatsApp grandes). Só vão para a lixeira "
                    + "os que tiverem cópia conferida no Drive — envie primeiro o que vale guardar.");
        });

        // Buttons whose label and enabled state definirOcupado and atualizarBotoes manage; a
        // button left out of this list stays active during background work.
        botoesAcao.add(btnAtualizar);
        botoesAcao.add(btnPermissao);
        botoesAcao.add(btnDestino);
        botoesAcao.add(btnConferir);
        botoesAcao.add(btnSelEnviados);
        botoesAcao.add(btnSelTodos);
        botoesAcao.add(btnLimpar);
        botoesAcao.add(btnEnviar);
        botoesAcao.add(btnLixeira);
        botoesAcao.add(raiz.findViewById(R.id.btnEnviarBoas));
        botoesAcao.add(raiz.findViewById(R.id.btnSelecionarLiberar));
        // Captures the layout labels once, so a busy label can be swapped back after the work
        // ends.
        for (Button b : botoesAcao) textosOriginais.put(b, b.getText().toString());

        // Initial render before any scan: license text, permission state, destination, and an
        // empty list with its hint.
        mostrarTeste();
        mostrarPermissao();
        mostrarDestino();
        aplicarFiltro();

        // Starts a scan right away when any read permission is already held, so returning users
        // see their list without a tap.
        if (MediaScanner.temAlgumaPermissao(this)) {
            procurarMidia();
        } else {
            log("Para começar, toque em \"Permitir leitura de fotos e vídeos\". O app só lê "
                    + "os arquivos para mostrá-los e copiá-los para a pasta que você escolher.");
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending log flush so it does not write to views after the activity is gone.
        handlerLog.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running tasks and discards queued ones; a result already posted
        // with runOnUiThread may still run.
        executor.shutdownNow();
        executorMiniaturas.shutdownNow();
        super.onDestroy();
    }

    /**
     * Sets the busy flag and relabels buttons. Only the button that started the work gets
     * textoOcupado; every other button, and all buttons when valor is false, get their original
     * text back.
     */
    private void definirOcupado(boolean valor, Button botao, String textoOcupado) {
        ocupado = valor;
        for (Button b : botoesAcao) {
            b.setText(b == botao && valor && textoOcupado != null
                    ? textoOcupado : textosOriginais.get(b));
        }
        atualizarBotoes();
    }

    /** Botões ficam desabilitados enquanto ocupado; enviar/lixeira só quando a licença permite. */
    private void atualizarBotoes() {
        // Send and trash need both "not busy" and licenca.podeEnviar(); every other action button
        // and the filter buttons need only "not busy".
        boolean semFoco = !ocupado;
        boolean pode = semFoco && licenca.podeEnviar();
        for (Button b : botoesAcao) {
            b.setEnabled(b == btnEnviar || b == btnLixeira ? pode : semFoco);
        }
        for (Button b : botoesFiltro) b.setEnabled(semFoco);
    }

    /**
     * One button per filter code, indexed by the FILTRO_ constants.
     */
    private final Button[] botoesFiltro = new Button[5];
    private final List<Button> botoesAcao = new ArrayList<>();
    private final Map<Button, String> textosOriginais = new HashMap<>();

    /** Mostra "Carregando lista" na hora e recalcula a lista logo depois,
     * para o toque no filtro responder sem esperar o redesenho. */
    private void tocarFiltro(int filtro) {
        // Ignored while busy and when tapping the filter that is already active, which also avoids
        // a redundant redraw.
        if (ocupado || filtro == filtroAtual) return;
        filtroAtual = filtro;
        destacarFiltro();
        if (txtFiltro != null) {
            txtFiltro.setText("Filtro atual: " + nomeFiltro() + ". Carregando lista…");
        }
        // Posting lets the "Carregando lista" text and the highlight be drawn before the
        // potentially long redraw runs on the same thread.
        listaMidiaContainer.post(() -> {
            // If another filter was tapped before this runnable ran, filtroAtual no longer matches
            // and this stale redraw is skipped.
            if (filtroAtual == filtro) aplicarFiltro();
        });
    }

    private void destacarFiltro() {
        for (int i = 0; i < botoesFiltro.length; i++) {
            // The active filter is drawn fully opaque and the others dimmed, as the only
            // highlight.
            botoesFiltro[i].setAlpha(i == filtroAtual ? 1f : 0.55f);
        }
    }

    /**
     * Maps the active filter to the item group it shows; any unknown code falls back to showing
     * everything.
     */
    private boolean passaNoFiltro(MediaItem item) {
        switch (filtroAtual) {
            case FILTRO_DUPLICADAS: return item.grupo == MediaItem.GRUPO_DUPLICADA;
            case FILTRO_BORRADAS: return item.grupo == MediaItem.GRUPO_BORRADA_OU_ESCURA;
            case FILTRO_WHATSAPP: return item.grupo == MediaItem.GRUPO_WHATSAPP_GRANDE;
            case FILTRO_BOAS: return item.grupo == MediaItem.GRUPO_BOA;
            default: return true;
        }
    }

    private String nomeFiltro() {
        switch (filtroAtual) {
            case FILTRO_DUPLICADAS: return "Duplicadas";
            case FILTRO_BORRADAS: return "Borradas ou escuras";
            case FILTRO_WHATSAPP: return "WhatsApp grandes";
            case FILTRO_BOAS: return "Boas para guardar";
            default: return "Todos";
        }
    }

    private void aplicarFiltro() {
        visiveis.clear();
        for (MediaItem item : todos) {
            if (passaNoFiltro(item)) visiveis.add(item);
        }
        destacarFiltro();
        redesenharLista();
        mostrarFiltro();
        recalcularContadores();
        atualizarResumoSelecao();
    }

    private void mostrarFiltro() {
        if (txtFiltro == null) return;
        txtFiltro.setText("Filtro atual: " + nomeFiltro()
                + ". Duplicadas = cópias do mesmo arquivo; Borradas ou escuras = suspeita, "
                + "confira a miniatura; WhatsApp grandes = vídeos e fotos grandes do "
                + "WhatsApp; Boas para guardar = o resto, que vale enviar primeiro para o Drive.");
        if (txtVazio != null) {
            // Two empty-state messages: one when nothing has been scanned, another when a scan
            // found items but none fall in this filter.
            if (visiveis.isEmpty()) {
                txtVazio.setText(todos.isEmpty()
                        ? "Nenhum arquivo na lista ainda. Toque em \"Procurar fotos e vídeos\" "
                        + "e confira a permissão de fotos e vídeos."
                        : "Nenhum arquivo neste filtro (" + nomeFiltro() + "). "
                        + "Toque em outro filtro, por exemplo Todos, ou em \"Procurar e analisar\".");
                txtVazio.setVisibility(View.VISIBLE);
            } else {
                txtVazio.setVisibility(View.GONE);
            }
        }
    }

    /** Desenha a lista por páginas curtas para a tela não travar quando
     * são milhares de fotos; "Mostrar mais" traz o resto. Seleção, envio
     * e lixeira sempre valem para TODO o filtro, mesmo o que ainda não
     * apareceu na tela. */
    private void redesenharLista() {
        // Returns before bumping the generation when the container is missing, so nothing else is
        // reset either.
        if (listaMidiaContainer == null) return;
        // Bumping the generation makes queued thumbnail tasks from the previous rows skip their
        // load.
        geracaoLista++;
        listaMidiaContainer.removeAllViews();
        // The two row lists must be cleared along with the views, because their indexes are
        // matched one-to-one with visiveis from position 0.
        caixasDesenhadas.clear();
        estadosDesenhados.clear();
        rodapeLista = null;
        desenhados = 0;
        desenharProximaPagina();
    }

    private void desenharProximaPagina() {
        // With 130 visible items, pages draw 0–59, 60–119 and then 120–129, since fim is capped at
        // the list size.
        int fim = Math.min(visiveis.size(), desenhados + ITENS_POR_PAGINA);
        for (int i = desenhados; i < fim; i++) {
            MediaItem item = visiveis.get(i);
            // Inflated without attaching (false) so the row is added explicitly below, after its
            // footer is removed and before the new footer is added.
            View celula = getLayoutInflater().inflate(R.layout.item_media, listaMidiaContainer, false);
            CheckBox chk = celula.findViewById(R.id.chkMidia);
            ImageView img = celula.findViewById(R.id.imgMiniatura);
            TextView txtNome = celula.findViewById(R.id.txtNome);
            TextView txtDetalhes = celula.findViewById(R.id.txtDetalhes);
            TextView txtEstado = celula.findViewById(R.id.txtEstado);

            txtNome.setText((item.video ? "🎬 " : "🖼️ ") + item.nome);
            StringBuilder detalhes = new StringBuilder()
                    .append(item.nomeGrupo());
            // The reason text is appended only when the classification gave one.
            if (!item.motivoGrupo.isEmpty()) detalhes.append(" — ").append(item.motivoGrupo);
            detalhes.append("\n").append(Format.data(item.modificadoSeg))
                    .append(" · ").append(Format.tamanho(item.tamanho));
            if (item.video) detalhes.append(" · ").append(Format.duracao(item.duracaoMs));
            detalhes.append("\nPasta: ").append(item.caminhoRelativo.isEmpty()
                    ? "(raiz)" : item.caminhoRelativo);
            txtDetalhes.setText(detalhes.toString());
            txtEstado.setText(textoEstado(item));

            // Setting the initial checked state would otherwise fire the listener and change the
            // counters a second time.
            atualizandoCaixas = true;
            chk.setChecked(item.selecionado);
            atualizandoCaixas = false;
            chk.setOnCheckedChangeListener((b, checado) -> {
                if (atualizandoCaixas) return;
                item.selecionado = checado;
                qtdSelecionados += checado ? 1 : -1;
                bytesSelecionados += (checado ? 1 : -1) * Math.max(0L, item.tamanho);
                atualizarResumoSelecao();
            });
            // Tapping anywhere on the row toggles its checkbox, which runs the same listener.
            celula.setOnClickListener(v -> chk.setChecked(!chk.isChecked()));

            // Shows a cached thumbnail or the placeholder at once and may start a background load.
            carregarMiniatura(img, item);
            listaMidiaContainer.addView(celula);
            caixasDesenhadas.add(chk);
            estadosDesenhados.add(txtEstado);
        }
        // Marks where the next page starts.
        desenhados = fim;
        // Rebuilt after every page so the footer stays last and its counts stay current.
        atualizarRodapeLista();
    }

    /**
     * Three states in priority order: copy checked in the destination, then recorded as sent but
     * not yet checked, then not sent.
     */
    private String textoEstado(MediaItem item) {
        return item.confirmadoNoDestino
                ? "✓ Já enviado — cópia conferida no Drive (pode selecionar para a lixeira)"
                : item.jaEnviado ? "✓ Já enviado (toque em Conferir já enviados no Drive)"
                : "Ainda não enviado";
    }

    /** Atualiza o estado de "enviado" sem recriar a lista desenhada. */
    private void atualizarEstadosDesenhados() {
        // Uses the smaller of the drawn count and the list size so it never reads past the rows
        // that exist; items beyond them get their text when their page is drawn.
        int n = Math.min(desenhados, estadosDesenhados.size());
        for (int i = 0; i < n; i++) {
            estadosDesenhados.get(i).setText(textoEstado(visiveis.get(i)));
        }
    }

    /**
     * Parallel to visiveis: entry i is the row of visiveis.get(i), for the first desenhados items
     * only.
     */
    private final List<CheckBox> caixasDesenhadas = new ArrayList<>();
    private final List<TextView> estadosDesenhados = new ArrayList<>();

    /**
     * While true, checkbox listeners ignore changes, so programmatic updates do not alter the
     * running counters.
     */
    private boolean atualizandoCaixas;

    /** Marca/desmarca as caixas já desenhadas conforme item.selecionado. */
    private void sincronizarCaixasDesenhadas() {
        atualizandoCaixas = true;
        // Only drawn rows need syncing; rows drawn later read item.selecionado when they are
        // created.
        int n = Math.min(desenhados, caixasDesenhadas.size());
        for (int i = 0; i < n; i++) {
            caixasDesenhadas.get(i).setChecked(visiveis.get(i).selecionado);
        }
        atualizandoCaixas = false;
    }

    private View rodapeLista;

    private void atualizarRodapeLista() {
        // Removes the old footer first, so pages are appended in order and a single footer sits at
        // the end.
        if (rodapeLista != null) {
            listaMidiaContainer.removeView(rodapeLista);
            rodapeLista = null;
        }
        // No footer once every filtered item has been drawn.
        if (desenhados >= visiveis.size()) return;
        float d = getResources().getDisplayMetrics().density;
        LinearLayout rodape = new LinearLayout(this);
        rodape.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, while the button height below is scaled by screen
        // density.
        rodape.setPadding(48, 24, 48, 24);

        TextView dica = new TextView(this);
        dica.setText("Mostrando " + desenhados + " de " + visiveis.size()
                + " arquivos deste filtro, para a tela ficar rápida. Toque em "
                + "\"Mostrar mais\" para ver os próximos. Selecionar todos, "
                + "selecionar já enviados, enviar e a lixeira valem para o "
                + "filtro inteiro (" + visiveis.size() + " arquivos), mesmo os "
                + "que ainda não apareceram na tela.");
        dica.setTextSize(14);
        rodape.addView(dica);

        Button mais = new Button(this);
        // Announces at most one page; with 130 items and 120 drawn it reads "Mostrar mais 10
        // arquivos".
        mais.setText("Mostrar mais " + Math.min(ITENS_POR_PAGINA,
                visiveis.size() - desenhados) + " arquivos");
        mais.setTextSize(16);
        mais.setMinHeight((int) (56 * d));
        mais.setOnClickListener(v -> {
            // Disabled at once so a second tap cannot queue a duplicate page before this one is
            // drawn.
            mais.setEnabled(false);
            mais.setText("Mostrando…");
            // Posted so the "Mostrando…" text shows before the page inflates; the new page then
            // replaces this footer.
            listaMidiaContainer.post(this::desenharProximaPagina);
        });
        rodape.addView(mais);

        rodapeLista = rodape;
        listaMidiaContainer.addView(rodape);
    }

    private List<MediaItem> selecionados() {
        List<MediaItem> lista = new ArrayList<>();
        for (MediaItem item : todos) if (item.selecionado) lista.add(item);
        return lista;
    }

    /**
     * Full recount, used after bulk changes where stepwise updates from checkbox listeners would
     * not apply.
     */
    private void recalcularContadores() {
        qtdSelecionados = 0;
        bytesSelecionados = 0;
        for (MediaItem item : todos) {
            if (item.selecionado) {
                qtdSelecionados++;
                // Negative sizes are counted as 0 so they cannot lower the total.
                bytesSelecionados += Math.max(0, item.tamanho);
            }
        }
        // Counted over the filter only, to match the "conferido(s)" figure shown next to the
        // filter's file count.
        qtdConferidosFiltro = 0;
        for (MediaItem item : visiveis) if (item.confirmadoNoDestino) qtdConferidosFiltro++;
    }

    private void atualizarResumoSelecao() {
        // One line with the filter's file count, the checked copies in it and the selection across
        // all items with its total size.
        txtResumo.setText("Filtro " + nomeFiltro() + ": " + visiveis.size() + " arquivo(s) · "
                + qtdConferidosFiltro + " já enviado(s) e conferido(s) · Selecionados: "
                + qtdSelecionados + " (" + Format.tamanho(bytesSelecionados) + ")");
        if (txtGrupos != null) txtGrupos.setText(resumoGrupos());
    }

    /** Grupos: 0 = boas, 1 = duplicadas, 2 = borradas/escuras, 3 = WhatsApp grandes. */
    private String resumoGrupos() {
        long[] qtd = new long[4];
        long[] bytes = new long[4];
        for (MediaItem item : todos) {
            qtd[item.grupo]++;
            bytes[item.grupo] += Math.max(0, item.tamanho);
        }
        // Space that could be freed is the sum of groups 1, 2 and 3. For example, 300 MB of
        // duplicates, 50 MB of poor shots and 1.2 GB in group 3 add up to about 1.55 GB.
        long liberavel = bytes[MediaItem.GRUPO_DUPLICADA]
                + bytes[MediaItem.GRUPO_BORRADA_OU_ESCURA] + bytes[MediaItem.GRUPO_WHATSAPP_GRANDE];
        return "Espaço por grupo — Duplicadas: " + qtd[MediaItem.GRUPO_DUPLICADA]
                + " (" + Format.tamanho(bytes[MediaItem.GRUPO_DUPLICADA]) + ") · Borradas ou escuras: "
                + qtd[MediaItem.GRUPO_BORRADA_OU_ESCURA]
                + " (" + Format.tamanho(bytes[MediaItem.GRUPO_BORRADA_OU_ESCURA]) + ")"
                + " · WhatsApp grandes: " + qtd[MediaItem.GRUPO_WHATSAPP_GRANDE]
                + " (" + Format.tamanho(bytes[MediaItem.GRUPO_WHATSAPP_GRANDE]) + ") · Boas para guardar: "
                + qtd[MediaItem.GRUPO_BOA] + " (" + Format.tamanho(bytes[MediaItem.GRUPO_BOA]) + ")"
                + "\nDá para liberar até " + Format.tamanho(liberavel)
                + " movendo duplicadas, ruins e WhatsApp grandes com cópia conferida no Drive para a lixeira.";
    }

    /** Seleciona só as boas para guardar e já envia: guardar o que vale antes. */
    private void enviarBoas() {
        // Checks busy and license before changing any selection, so a blocked tap leaves the
        // current selection untouched.
        if (ocupado || testeTerminado()) return;
        int qtd = 0;
        for (MediaItem item : todos) {
            // Replaces the whole selection: group 0 items are selected and every other item is
            // cleared.
            item.selecionado = item.grupo == MediaItem.GRUPO_BOA;
            if (item.selecionado) qtd++;
        }
        sincronizarCaixasDesenhadas();
        recalcularContadores();
        atualizarResumoSelecao();
        if (qtd == 0) {
            log("Nenhuma foto ou vídeo bom para enviar. Toque em \"Procurar e analisar\" primeiro.");
            return;
        }
        log("Selecionadas " + qtd + " foto(s) e vídeo(s) bons para guardar no Drive "
                + "primeiro. Enviando…");
        // Runs the normal send path, which repeats its own checks for permission, destination and
        // an empty selection.
        enviarSelecionados();
    }

    private void carregarMiniatura(ImageView imagem, MediaItem item) {
        // The content URI string is the key both for the cache and for the row's tag.
        String chave = item.uri.toString();
        // Tagging the view with the key lets the async result confirm it is still showing this
        // item before setting the bitmap.
        imagem.setTag(chave);
        Bitmap emCache = cacheMiniaturas.get(chave);
        if (emCache != null) {
            imagem.setImageBitmap(emCache);
            return;
        }
        imagem.setImageResource(R.drawable.ic_placeholder);
        // ContentResolver.loadThumbnail exists only from API 29, so older devices keep the
        // placeholder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // Cada miniatura é carregada uma só vez ao mesmo tempo em cada lista
        // desenhada, em duas threads; tarefas de uma lista já redesenhada são
        // descartadas, e a lista nova pede a sua.
        // Captures the list generation at request time; the task compares it to the current one
        // before doing the load.
        int geracao = geracaoLista;
        String emCurso = geracao + " " + chave;
        if (!miniaturasEmCurso.add(emCurso)) return;
        executorMiniaturas.execute(() -> {
            try {
                // The list was redrawn since this was queued, so the load is skipped; the finally
                // block still releases the key.
                if (geracao != geracaoLista) return;
                Bitmap thumb = getContentResolver()
                        .loadThumbnail(item.uri, new Size(MINIATURA_PX, MINIATURA_PX), null);
                if (thumb != null) {
                    // Cached before posting, so a redraw that happens meanwhile can use the bitmap
                    // without a new load.
                    cacheMiniaturas.put(chave, thumb);
                    runOnUiThread(() -> {
                        // Sets the bitmap only if the view's tag still holds this item's key.
                        if (chave.equals(imagem.getTag())) imagem.setImageBitmap(thumb);
                    });
                }
            } catch (Exception ignorar) {
                // Sem miniatura: segue o ícone padrão.
            } finally {
                // Releasing the key in finally, even after a failure or skip, lets a later request
                // for the same list try again.
                miniaturasEmCurso.remove(emCurso);
            }
        });
    }

    // ---- Permissões ----

    private void mostrarPermissao() {
        // Checked from the broadest grant down: full access, then the user-picked partial access,
        // then any other permission, then none; the button stays visible except with full access.
        if (MediaScanner.temPermissaoTotal(this)) {
            txtPermissao.setText("Permissão para ler fotos e vídeos: concedida ✓");
            btnPermissao.setVisibility(View.GONE);
        } else if (MediaScanner.temPermissaoParcial(this)) {
            txtPermissao.setText("Permissão parcial: o app só enxerga as fotos e vídeos que você "
                    + "selecionou para ele. Para ver tudo, toque no botão abaixo e permita o acesso "
                    + "a todas as fotos e vídeos.");
            btnPermissao.setVisibility(View.VISIBLE);
        } else if (MediaScanner.temAlgumaPermissao(this)) {
            txtPermissao.setText("Permissão concedida só para parte da mídia. Toque no botão abaixo "
                    + "para permitir fotos e vídeos.");
            btnPermissao.setVisibility(View.VISIBLE);
        } else {
            txtPermissao.setText("Permissão para ler fotos e vídeos: ainda não concedida. Sem ela "
                    + "o app não consegue procurar os arquivos. Ela serve só para listar e copiar "
                    + "o que você selecionar.");
            btnPermissao.setVisibility(View.VISIBLE);
        }
    }

    private void pedirPermissao() {
        // The permission list comes from MediaScanner so it matches the Android version the checks
        // use.
        ActivityCompat.requestPermissions(this, MediaScanner.permissoesNecessarias(), PEDIDO_PERMISSAO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left to the superclass.
        if (requestCode != PEDIDO_PERMISSAO) return;
        mostrarPermissao();
        // Any permission, even partial, is enough to scan; a partial grant only limits what the
        // scan returns.
        if (MediaScanner.temAlgumaPermissao(this)) {
            log(MediaScanner.temPermissaoTotal(this)
                    ? "Permissão concedida. Procurando fotos e vídeos…"
                    : "Permissão parcial concedida. Vou mostrar só o que o Android liberou para o app.");
            procurarMidia();
        } else {
            log("Permissão negada. Sem ela não dá para procurar fotos e vídeos. Você pode permitir "
                    + "depois em Configurações > Aplicativos > Memória Livre para o Drive > Permissões.");
            Toast.makeText(this, "Sem permissão para ler fotos e vídeos.", Toast.LENGTH_LONG).show();
        }
    }

    // ---- Pasta de destino ----

    private void abrirSeletorDePasta() {
        // Tree picker with persistable read/write grants requested, which the result callback then
        // tries to keep.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        log("No seletor, abra o Google Drive, entre na pasta \"Memória Livre\" (crie a pasta antes "
                + "no app do Drive, se ainda não existir) e toque em \"Usar esta pasta\" / \"Permitir\".");
        try {
            // A missing document picker would make launch throw, so the failure is logged instead
            // of crashing.
            escolherPasta.launch(intent);
        } catch (Exception e) {
            log("Erro: não consegui abrir o seletor de pastas do Android.");
        }
    }

    private void mostrarDestino() {
        // No saved destination means the text asks for one and no background lookup is started.
        Uri destino = prefs.destinoUri();
        if (destino == null) {
            txtDestino.setText("Pasta de destino no Drive: nenhuma escolhida ainda. "
                    + "Escolha a pasta \"Memória Livre\" no Google Drive.");
            return;
        }
        txtDestino.setText("Pasta de destino no Drive: escolhida ✓ (lendo o nome…)");
        // Resolver o nome da pasta consulta outro provedor: fora da UI.
        executorMiniaturas.execute(() -> {
            String nome = "pasta escolhida";
            try {
                androidx.documentfile.provider.DocumentFile arvore =
                        androidx.documentfile.provider.DocumentFile.fromTreeUri(this, destino);
                if (arvore != null && arvore.getName() != null) nome = arvore.getName();
            } catch (Exception ignorar) {
                // Mantém o texto genérico.
            }
            String nomePasta = nome;
            runOnUiThread(() -> {
                // Writes the name only if the saved destination is still the one looked up, so a
                // late result for an older folder cannot overwrite a newer choice.
                if (destino.equals(prefs.destinoUri())) {
                    txtDestino.setText("Pasta de destino no Drive: " + nomePasta);
                }
            });
        });
    }

    // ---- Procura ----

    private void procurarMidia() {
        // A second scan is ignored while any background work is running.
        if (ocupado) return;
        if (!MediaScanner.temAlgumaPermissao(this)) {
            mostrarPermissao();
            log("Falta a permissão para ler fotos e vídeos.");
            return;
        }
        // The busy state set here stays on through the chained copy check, if there is one, until
        // the final callback clears it.
        definirOcupado(true, btnAtualizar, "🔍 Procurando fotos e vídeos…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);

        executor.execute(() -> {
            MediaScanner.Resultado resultado;
            String erro = null;
            try {
                // The scan and the lookups against the sent records both run on the worker thread,
                // since both can be slow on large galleries.
                resultado = MediaScanner.vasculhar(this);
                // Cruza com o registro de envios para marcar os já enviados.
                SentStore store = new SentStore(this);
                // jaEnviado comes from the local sent records; it is separate from
                // confirmadoNoDestino, which is set only by a check against the destination.
                for (MediaItem item : resultado.itens) item.jaEnviado = store.jaEnviado(item);
            } catch (Exception e) {
                // On failure the result is an empty scan, so the list below is cleared and not
                // left with stale items.
                resultado = new MediaScanner.Resultado();
                erro = "Erro ao procurar fotos e vídeos: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            MediaScanner.Resultado resultadoFinal = resultado;
            String erroFinal = erro;
            runOnUiThread(() -> {
                // The list is replaced before the error check, so a failed scan shows an empty
                // list together with the message.
                todos.clear();
                todos.addAll(resultadoFinal.itens);
                aplicarFiltro();
                if (erroFinal != null) {
                    definirOcupado(false, null, null);
                    progresso.setVisibility(View.GONE);
                    log(erroFinal);
                    return;
                }
                int imagens = 0, videos = 0, naoEnviadas = 0;
                for (MediaItem item : resultadoFinal.itens) {
                    if (item.video) videos++; else imagens++;
                    if (!item.jaEnviado) naoEnviadas++;
                }
                log("Procura concluída: " + imagens + " imagem(ns) e " + videos + " vídeo(s), "
                        + naoEnviadas + " ainda não enviado(s). " + resumoGrupos()
                        + " Comece tocando em \"Enviar boas para o Drive\".");
                if (resultadoFinal.imagensNegadas || resultadoFinal.videosNegados) {
                    log("Aviso: parte da mídia não foi liberada pela permissão. "
                            + "Confira a permissão de fotos e vídeos.");
                }
                // With a destination and items present, control passes straight to the background
                // copy check, which takes over the busy state and the spinner.
                if (prefs.destinoUri() != null && !todos.isEmpty()) {
                    conferirEmSegundoPlano();
                } else {
                    definirOcupado(false, null, null);
                    progresso.setVisibility(View.GONE);
                }
            });
        });
    }

    /** Confere no Drive os já enviados logo após a procura, sem travar a
     * lista; se falhar, "Conferir já enviados" permite repetir e mostra
     * o motivo. */
    private void conferirEmSegundoPlano() {
        definirOcupado(true, btnConferir, "Conferindo já enviados no Drive…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        log("Conferindo no Drive quais já foram enviados… você já pode rolar a lista "
                + "e marcar arquivos.");
        List<MediaItem> copia = new ArrayList<>(todos);
        executor.execute(() -> {
            // -1 marks a failed check, so the message can tell a failure apart from zero confirmed
            // items.
            int confirmados = -1;
            try {
                confirmados = UploadEngine.verificarConfirmados(this, copia).size();
            } catch (Exception ignorar) {
                // Falha silenciosa na checagem automática: a conferência
                // manual existe justamente para tentar de novo.
            }
            int confirmadosFinal = confirmados;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                // Refreshes the drawn state labels and counters from the items' flags as they
                // stand after the check.
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (confirmadosFinal >= 0) {
                    log(confirmadosFinal + " arquivo(s) já enviado(s) e conferido(s) no Drive, "
                            + "marcados com ✓ na lista.");
                } else {
                    log("Não consegui conferir os já enviados no Drive agora. Toque em "
                            + "\"Conferir já enviados no Drive\" para tentar de novo e ver "
                            + "o motivo.");
                }
            });
        });
    }

    // ---- Conferência dos já enviados ----

    private void conferirEnviados() {
        // Needs a non-empty list and a saved destination before starting.
        if (ocupado) return;
        if (todos.isEmpty()) {
            log("A lista está vazia. Toque em \"Procurar e analisar\" primeiro.");
            return;
        }
        if (prefs.destinoUri() == null) {
            log("Escolha primeiro a pasta de destino no Google Drive (\"Memória Livre\"), "
                    + "a mesma para onde os arquivos foram enviados.");
            Toast.makeText(this, "Escolha a pasta do Drive primeiro.", Toast.LENGTH_LONG).show();
            return;
        }
        definirOcupado(true, btnConferir, "Conferindo já enviados no Drive…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        // Snapshot for the worker, as in conferirEmSegundoPlano.
        List<MediaItem> copia = new ArrayList<>(todos);
        log("Conferindo no Drive quais arquivos já foram enviados…");
        executor.execute(() -> {
            String erro = null;
            int confirmados = -1;
            try {
                confirmados = UploadEngine.verificarConfirmados(this, copia).size();
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Exception e) {
                erro = "Erro ao conferir no Drive: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            int confirmadosFinal = confirmados;
            String erroFinal = erro;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (erroFinal != null) {
                    log(erroFinal);
                } else {
                    log(confirmadosFinal + " arquivo(s) já enviado(s) e conferido(s) no Drive, marcados "
                            + "com ✓ na lista. Toque em \"Selecionar já enviados conferidos\" "
                            + "e depois em \"Mover enviados para a lixeira\" para apagar os "
                            + "originais do celular.");
                }
            });
        });
    }

    // ---- Envio ----

    /** Bloqueia envio e lixeira quando a licença não permite mais, sem apagar nada nem configuração. */
    private boolean testeTerminado() {
        // Returns false when the license still allows sending; otherwise refreshes the license
        // section, informs the user and returns true.
        if (licenca.podeEnviar()) return false;
        mostrarTeste();
        log("O teste gratuito de 7 dias terminou. Para continuar enviando e usando a lixeira, "
                + "desbloqueie o app com a chave da taxa única. Suas configurações e seus "
                + "arquivos continuam salvos.");
        Toast.makeText(this, "Teste terminado. Desbloqueie para continuar.", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Checks run in order: busy, license, read permission, destination and non-empty selection;
     * each stops with its own message.
     */
    private void enviarSelecionados() {
        if (ocupado) return;
        if (testeTerminado()) return;
        if (!MediaScanner.temAlgumaPermissao(this)) {
            log("Falta a permissão para ler fotos e vídeos.");
            mostrarPermissao();
            return;
        }
        if (prefs.destinoUri() == null) {
            log("Escolha primeiro a pasta de destino no Google Drive (\"Memória Livre\").");
            Toast.makeText(this, "Escolha a pasta de destino no Drive.", Toast.LENGTH_LONG).show();
            return;
        }
        // The selection is collected once on the UI thread, so later taps do not change the batch
        // being sent.
        List<MediaItem> selecionados = selecionados();
        if (selecionados.isEmpty()) {
            log("Nenhum arquivo selecionado para enviar. Marque pelo menos um ou toque em "
                    + "\"Selecionar todos\". Dica: no primeiro teste, envie uma foto só e confira no Drive.");
            return;
        }

        definirOcupado(true, btnEnviar, "Enviando selecionados…");
        progresso.setVisibility(View.VISIBLE);
        // Switches to a determinate bar that fills as progress callbacks arrive.
        progresso.setIndeterminate(false);
        progresso.setProgress(0);
        log("Enviando " + selecionados.size() + " arquivo(s) para a pasta escolhida…");

        executor.execute(() -> {
            UploadEngine.Resumo resumo = null;
            String erro = null;
            try {
                resumo = UploadEngine.enviar(this, selecionados, new UploadEngine.Ouvinte() {
                    @Override public void log(String mensagem) {
                        // The listener is called from the worker thread, so log and progress
                        // updates are posted to the UI thread.
                        runOnUiThread(() -> MainActivity.this.log(mensagem));
                    }
                    @Override public void progresso(int atual, int total) {
                        runOnUiThread(() -> {
                            // Percent done, rounded down: 3 of 8 files gives 300 / 8 = 37; the
                            // total > 0 check avoids dividing by zero.
                            if (total > 0) progresso.setProgress((atual * 100) / total);
                        });
                    }
                });
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Exception e) {
                erro = "Erro inesperado no envio: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            UploadEngine.Resumo resumoFinal = resumo;
            String erroFinal = erro;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                // State labels and counters are refreshed after any outcome, since a partial send
                // can still have changed item flags.
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (erroFinal != null) {
                    log(erroFinal);
                } else if (resumoFinal != null) {
                    log("Envio terminado. " + resumoFinal.texto()
                            + ". O upload para a nuvem é feito pelo app do Google Drive; confira os "
                            + "arquivos no Drive antes de mover os originais para a lixeira.");
                }
            });
        });
    }

    // ---- Lixeira (apagar do celular só o que tem cópia e usuário confirma) ----

    private void prepararLixeira() {
        if (ocupado) return;
        if (testeTerminado()) return;
        // createTrashRequest requires API 30, so older versions only get an explanation dialog and
        // nothing is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            new AlertDialog.Builder(this)
                    .setTitle("Lixeira não disponível")
                    .setMessage("Esta versão do Android não tem a lixeira do MediaStore, então o app "
                            + "não vai excluir nada por segurança. Se quiser liberar espaço, apague "
                            + "manualmente pelo aplicativo de fotos, depois de conferir a cópia no Drive.")
                    .setPositiveButton("Entendi", null)
                    .show();
            return;
        }
        List<MediaItem> selecionados = selecionados();
        if (selecionados.isEmpty()) {
            log("Selecione primeiro os arquivos já enviados que você quer mover para a lixeira.");
            return;
        }
        // Without a destination no copy can be checked, so the trash flow stops here.
        if (prefs.destinoUri() == null) {
            log("Escolha a pasta de destino no Drive e envie os arquivos antes de usar a lixeira. "
                    + "Sem conferir a cópia, nada é excluído.");
            return;
        }
        definirOcupado(true, btnLixeira, "Conferindo cópias no Drive…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        log("Conferindo no Drive a cópia dos " + selecionados.size()
                + " arquivo(s) selecionado(s) antes da lixeira…");

        executor.execute(() -> {
            List<MediaItem> confirmados = new ArrayList<>();
            String erro = null;
            try {
                // Only the selected items are checked, right before trashing, so the decision does
                // not rest on an earlier check.
                confirmados = UploadEngine.verificarConfirmados(this, selecionados);
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Exception e) {
                erro = "Erro ao conferir a cópia no destino: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            List<MediaItem> confirmadosFinal = confirmados;
            String erroFinal = erro;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (erroFinal != null) {
                    log(erroFinal + " Nada foi movido para a lixeira.");
                    return;
                }
                // For example, 10 selected and 7 confirmed gives semCopia = 3, and the dialog says
                // those 3 stay on the phone.
                int semCopia = selecionados.size() - confirmadosFinal.size();
                if (confirmadosFinal.isEmpty()) {
                    log("Nenhum dos arquivos selecionados tem cópia conferida no Drive. "
                            + "Envie primeiro, confira no Drive e só depois use a lixeira. "
                            + "Nada foi excluído.");
                    return;
                }
                long bytes = 0;
                // Total size of the confirmed items only, shown in the dialog; negative sizes
                // count as 0.
                for (MediaItem item : confirmadosFinal) bytes += Math.max(0, item.tamanho);
                String explicacao =
                        "Mover " + confirmadosFinal.size() + " arquivo(s) (" + Format.tamanho(bytes)
                                + ") do celular para a lixeira do Android?\n\n"
                                + "• Só entram arquivos cuja cópia foi conferida no Drive "
                                + "(nome e tamanho).\n"
                                + (semCopia > 0 ? "• " + semCopia + " selecionado(s) sem cópia "
                                + "conferida ficam no celular.\n" : "")
                                + "• Eles vão para a lixeira, recuperáveis por um tempo, e não "
                                + "são apagados na hora.\n"
                                + "• A cópia no Google Drive permanece.\n\n"
                                + "Confira no Drive antes de confirmar.";
                // The first confirmation is this app dialog; choosing "Mover" then asks the system
                // for its own confirmation.
                new AlertDialog.Builder(this)
                        .setTitle("Mover para a lixeira?")
                        .setMessage(explicacao)
                        .setNegativeButton("Cancelar", (d, which) ->
                                log("Lixeira cancelada. Nada foi movido."))
                        .setPositiveButton("Mover para a lixeira", (d, which) ->
                                pedirConfirmacaoDoSistema(confirmadosFinal))
                        .show();
            });
        });
    }

    private void pedirConfirmacaoDoSistema(List<MediaItem> itens) {
        // Repeats the API 30 check because createTrashRequest does not exist on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        List<Uri> uris = new ArrayList<>();
        for (MediaItem item : itens) uris.add(item.uri);
        try {
            // The final true asks to move the URIs into the trash; the system shows its own
            // dialog, and nothing is moved until the user accepts it there.
            PendingIntent pedido = MediaStore.createTrashRequest(
                    getContentResolver(), uris, true);
            // Stored before launching, because the result callback reads this list to know which
            // items to remove.
            aguardandoLixeira = new ArrayList<>(itens);
            confirmarLixeira.launch(new IntentSenderRequest.Builder(pedido.getIntentSender()).build());
            log("O Android vai pedir a confirmação dele para mover " + itens.size()
                    + " arquivo(s) para a lixeira.");
        } catch (RuntimeException e) {
            // On failure nothing was launched, so the pending list is cleared and no later result
            // can act on it.
            aguardandoLixeira = new ArrayList<>();
            log("Erro ao pedir a lixeira ao Android: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage()) + ". Nada foi movido.");
        }
    }

    // ---- Teste / desbloqueio ----

    private void mostrarTeste() {
        // The device code is shown in every state, so the user can quote it when asking for a key.
        txtCodigoAparelho.setText("Código deste aparelho: " + licenca.codigoDoAparelho());
        // Three states: unlocked hides the unlock section, trial shows the days left, and expired
        // shows that send and trash are paused.
        if (licenca.licenciado()) {
            txtTeste.setText("App desbloqueado ✓ Taxa única ativada neste aparelho. "
                    + "Obrigado por apoiar os Apps do Rafo!");
            secaoDesbloqueio.setVisibility(View.GONE);
        } else if (licenca.emTeste()) {
            int dias = licenca.diasRestantes();
            txtTeste.setText("Teste gratuito: " + (dias == 1 ? "resta 1 dia" : "restam " + dias + " dias")
                    + ". Todas as funções estão liberadas.");
            secaoDesbloqueio.setVisibility(View.VISIBLE);
        } else {
            txtTeste.setText("Teste gratuito terminado. O envio e a lixeira estão pausados, mas suas "
                    + "configurações, a pasta escolhida e seus arquivos continuam salvos. Desbloqueie "
                    + "com a chave da taxa única para continuar.");
            secaoDesbloqueio.setVisibility(View.VISIBLE);
        }
        // Button state depends on the license, so it is refreshed every time the license text
        // changes.
        atualizarBotoes();
    }

    private void desbloquear() {
        // Emptiness is checked on the trimmed text, but the text as typed is what goes to ativar.
        String chave = edtChave.getText().toString();
        if (chave.trim().isEmpty()) {
            Toast.makeText(this, "Cole a chave de desbloqueio primeiro.", Toast.LENGTH_LONG).show();
            return;
        }
        // On success the field is cleared and the license section redrawn, which also re-enables
        // send and trash through atualizarBotoes.
        if (licenca.ativar(chave)) {
            edtChave.setText("");
            mostrarTeste();
            log("Desbloqueio ativado neste aparelho. Obrigado!");
            Toast.makeText(this, "App desbloqueado. Obrigado!", Toast.LENGTH_LONG).show();
        } else {
            log("Chave inválida para este aparelho. Confira se colou a chave inteira, "
                    + "se ela é do Memória Livre para o Drive e se foi gerada para o "
                    + "código " + licenca.codigoDoAparelho() + ".");
            Toast.makeText(this, "Chave inválida para este aparelho.", Toast.LENGTH_LONG).show();
        }
    }

    // ---- Log ----

    private final Handler handlerLog = new Handler(Looper.getMainLooper());
    /**
     * Messages waiting for the next flush; every caller in this class runs on the main thread, so
     * the buffer needs no locking.
     */
    private final StringBuilder filaLog = new StringBuilder();
    private boolean logAgendado;

    /**
     * Batches messages: the first call schedules a flush, and calls made before it runs only
     * append to the buffer.
     */
    private void log(String mensagem) {
        if (filaLog.length() > 0) filaLog.append('\n');
        filaLog.append(mensagem);
        if (!logAgendado) {
            logAgendado = true;
            // Several messages logged within 200 ms are written to the TextView in a single
            // setText.
            handlerLog.postDelayed(this::descarregarLog, 200);
        }
    }

    private void descarregarLog() {
        // Cleared first so a log call made after this point schedules a new flush.
        logAgendado = false;
        if (filaLog.length() == 0) return;
        String atual = txtLog.getText().toString();
        String novo = atual.isEmpty() ? filaLog.toString() : atual + "\n" + filaLog;
        filaLog.setLength(0);
        // Caps the visible log at about 12000 characters so setText stays cheap in long sessions.
        final int limite = 12000;
        if (novo.length() > limite) {
            // Cuts at the first line break after the cut point so the log starts on a whole line.
            // With 12500 characters the search starts at index 500; if no break follows, the last
            // 12000 characters are kept as they are.
            int inicio = novo.indexOf('\n', novo.length() - limite);
            novo = "… (registro antigo cortado)\n" + novo.substring(
                    inicio >= 0 ? inicio + 1 : novo.length() - limite);
        }
        txtLog.setText(novo);
    }
}
