/*
 * Tracks a 7-day trial whose start time is stored in Prefs, and checks perpetual license keys. A
 * per-device code comes from a SHA-256 hash of the Android ID plus the package name,
 * Base32-encoded and cut to 10 characters. A key is the Base32 form of an ECDSA signature over a
 * fixed text containing that code. It is verified against the embedded public key. The device code
 * and license result are cached per instance, and sending is allowed while licensed or during the
 * trial.
 */
package br.nik.memorialivre;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/** Gerencia o período de teste de 7 dias e chaves perpétuas assinadas com ECDSA. */
public class LicenseManager {

    private static final String CHAVE_PUBLICA_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4a5j1Cf++9j6KgOdq9ZQreq8LgNE9XCCe8V5HaY2iPE0LTJih3wzFP7WJkD9JSEYdPLEUq0P+80CM+JOVDde+w==";

    /**
     * Equals 604,800,000 ms.
     */
    public static final long DURACAO_TESTE_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final String ALFABETO_BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final Context ctx;
    private final Prefs prefs;
    private String codigoCache;
    /**
     * A null value means the key has not been checked yet. Once set, it holds for this instance's
     * lifetime.
     */
    private Boolean licenciadoCache;

    public LicenseManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = new Prefs(this.ctx);
    }

    public void garantirInicioDoTeste() {
        // Records the start only when none is stored, so the first call fixes the trial window and
        // later calls leave it unchanged.
        if (prefs.inicioTesteMs() <= 0) prefs.salvarInicioTesteMs(System.currentTimeMillis());
    }

    public String codigoDoAparelho() {
        if (codigoCache != null) return codigoCache;
        String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String base = (androidId == null ? "sem-id" : androidId) + "|" + ctx.getPackageName();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A 32-byte digest encodes to 52 Base32 characters. Only the first 10 are kept and
            // then grouped 4-4-2.
            String codigo = base32(md.digest(base.getBytes(StandardCharsets.UTF_8))).substring(0, 10);
            codigoCache = codigo.substring(0, 4) + "-" + codigo.substring(4, 8) + "-" + codigo.substring(8, 10);
            return codigoCache;
        } catch (Exception e) {
            // The fallback is returned without caching, so the next call tries the hash again.
            return "XXXX-XXXX-XX";
        }
    }

    public boolean licenciado() {
        if (licenciadoCache == null) {
            String chave = prefs.chaveLicenca();
            // A missing key counts as unlicensed without any signature check.
            licenciadoCache = chave != null && verificar(chave, codigoDoAparelho());
        }
        return licenciadoCache;
    }

    public long restanteTesteMs() {
        garantirInicioDoTeste();
        long inicio = prefs.inicioTesteMs();
        // Clamped so an expired trial reports 0 rather than a negative value.
        return Math.max(0L, inicio + DURACAO_TESTE_MS - System.currentTimeMillis());
    }

    public int diasRestantes() {
        long restante = restanteTesteMs();
        if (restante <= 0) return 0;
        long dia = 24L * 60L * 60L * 1000L;
        // Rounds up, so 1.5 days left shows as 2. The result is capped at 7.
        return (int) Math.min(7L, (restante + dia - 1) / dia);
    }

    public boolean emTeste() { return restanteTesteMs() > 0; }
    public boolean podeEnviar() { return licenciado() || emTeste(); }

    public boolean ativar(String chave) {
        if (chave == null) return false;
        String limpa = chave.trim();
        // The trimmed key is saved only after it verifies against this device's code.
        if (!verificar(limpa, codigoDoAparelho())) return false;
        prefs.salvarChaveLicenca(limpa);
        licenciadoCache = true;
        return true;
    }

    static String textoAssinado(String codigo) {
        // Stripping hyphens and uppercasing makes "abcd-efgh-ij" and "ABCDEFGHIJ" produce the same
        // signed text.
        String c = codigo.replace("-", "").toUpperCase(Locale.ROOT).trim();
        return "MEMORIA-LIVRE-PARA-O-DRIVE|v1|" + c + "|perpetua";
    }

    public static boolean verificar(String chave, String codigo) {
        try {
            byte[] assinatura = base32Decodificar(chave);
            if (assinatura == null || assinatura.length == 0) return false;
            PublicKey pub = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(CHAVE_PUBLICA_B64, Base64.DEFAULT)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pub);
            v.update(textoAssinado(codigo).getBytes(StandardCharsets.UTF_8));
            return v.verify(assinatura);
        } catch (Exception e) { return false; }
    }

    static String base32(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int bits = 0, value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
            bits += 8;
            // Emits one symbol for every 5 pending bits. The leftover low bits stay in value for
            // the next byte.
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALFABETO_BASE32.charAt((value >> bits) & 31));
            }
        }
        // Pads the final partial group with zero bits and adds no "=" padding. For example, the
        // byte 0xFF gives 31 ('7'), then 28 ('4'), so "74".
        if (bits > 0) sb.append(ALFABETO_BASE32.charAt((value << (5 - bits)) & 31));
        return sb.toString();
    }

    static byte[] base32Decodificar(String s) {
        String limpa = s.toUpperCase(Locale.ROOT)
                .replace("-", "").replace(" ", "").replace("\n", "").replace("\r", "").replace("=", "");
        // Separators, whitespace and "=" are removed first, so an input made only of those returns
        // null.
        if (limpa.isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, value = 0;
        for (int i = 0; i < limpa.length(); i++) {
            int idx = ALFABETO_BASE32.indexOf(limpa.charAt(i));
            // Any character outside the alphabet rejects the whole string.
            if (idx < 0) return null;
            value = (value << 5) | idx;
            bits += 5;
            // Whole bytes are written as soon as 8 bits are available. Fewer than 8 trailing bits
            // are discarded.
            if (bits >= 8) {
                bits -= 8;
                out.write((value >> bits) & 255);
            }
        }
        return out.toByteArray();
    }
}
