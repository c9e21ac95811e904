/*
 * Registers one listener for every TokenManager callback and drives the manager through resume, a
 * token's insertion into slot 1 and its removal, then pause, stop and destroy, waiting on each
 * heard event. It then signs the file in args[0] to a Base64 temp file and co-signs that signature
 * with a second signer that has its own keys.
 */
package com.allevia.example;

import androidx.lifecycle.LifecycleOwner;

import com.allevia.Pkcs11Caller.Token;
import com.allevia.Pkcs11Caller.TokenManager;
import com.allevia.sign.CAdESConfig;
import com.allevia.sign.SignManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Module;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;

/**
 * Does the app's part: follows a token in and out, then signs the file named on the command line
 * and co-signs that signature. The tests make their keys and configs here too.
 */
public class Example {
    /**
     * Passed as an object to every lookup below, so the provider never has to be registered with
     * Security under its name.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    public static void main(String[] args) throws Exception {
        // The listener prints what it hears and queues it, so that main can wait for it.
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        TokenManager manager = TokenManager.getInstance();
        // The dynamic proxy answers every Listener method with this one handler, so each callback
        // is printed and queued by its method name. Returning null suits the void callbacks.
        manager.addListener((TokenManager.Listener) Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[]{TokenManager.Listener.class}, (proxy, method, arguments) -> {
                    // A call with no arguments, such as onRemovedSlotEvent, prints an empty
                    // string, and a Token prints its id. Anything else prints as it is, so
                    // onTokenAdding for slot 1 prints "heard onTokenAdding 1".
                    Object argument = arguments == null ? "" : arguments[0] instanceof Token ? ((Token) arguments[0]).getId() : arguments[0];
                    System.out.println("heard " + method.getName() + " " + argument);
                    heard.add(method.getName());
                    return null;
                }));
        // The owner's getLifecycle gives null; the owner is passed to each lifecycle call below.
        LifecycleOwner owner = () -> null;
        manager.onResume(owner);
        Pkcs11Module.insertToken(1, new Pkcs11Token("EXAMPLE-1", false, List.of(certificate(keyPair(), "Token owner").getEncoded())));
        // take blocks until an event arrives and only counts events. A read that fails after
        // onTokenAdding puts onTokenAddingFailed second, and main goes on.
        heard.take(); // onTokenAdding
        heard.take(); // onTokenAdded
        System.out.println("getTokens: " + manager.getTokens().stream().map(Token::getId).toList());
        Pkcs11Module.removeToken(1);
        heard.take(); // onTokenRemoved
        manager.onPause(owner);
        manager.onStop(owner);
        manager.onDestroy(owner);

        // Without a file argument this throws ArrayIndexOutOfBoundsException, after the token part
        // has already run.
        File source = new File(args[0]);
        // createTempFile needs a prefix of three or more characters, so a source named "a" throws
        // IllegalArgumentException here.
        File signature = File.createTempFile(source.getName(), ".sig");
        File cosignature = File.createTempFile(source.getName(), ".cosig");
        SignManager signManager = new SignManager();
        // This config names no signed file, so this call signs the source itself.
        signManager.createCadESSignedFile(config(source, null, false, "Example signer"), signature.getPath(), "base64");
        System.out.println("signature: " + signature);
        // Here the config names the first signature, and a second signer with its own keys is
        // added to it.
        signManager.createCadESCosignedFile(config(source, signature, false, "Second signer"), cosignature.getPath(), "base64");
        System.out.println("co-signature: " + cosignature);
    }

    /**
     * A config for a new signer with keys and a certificate of its own.
     */
    public static CAdESConfig config(File source, File signed, boolean detach, String signer) throws Exception {
        // Each call makes new keys and a certificate for them, so the two signers of a
        // co-signature differ.
        KeyPair keys = keyPair();
        X509Certificate certificate = certificate(keys, signer);
        return new CAdESConfig.Builder()
                .sourceFile(source)
                .signedFile(signed)
                .type(CAdESSignature.CADES_BES)
                .collectionStore(new JcaCertStore(List.of(certificate)))
                .chain(new Certificate[]{certificate})
                .keyPair(keys)
                .detach(detach)
                .digestAlgorithm("1.2.643.7.1.1.2.2") // GOST R 34.11-2012, 256 bits
                .encryptionAlgorithm("1.2.643.7.1.1.1.1") // GOST R 34.10-2012, 256 bits
                .build();
    }

    /**
     * GOST R 34.10-2012 keys, as the real provider signs with.
     */
    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }

    /**
     * The certificate signs itself: subject and issuer are the same name. The serial is the
     * current time in milliseconds, so two certificates made in the same millisecond share it.
     * Validity runs 86400000 ms, one day, on either side of now, and the signature algorithm
     * matches the 256-bit keys that keyPair makes.
     */
    public static X509Certificate certificate(KeyPair keys, String name) throws Exception {
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").setProvider(BC).build(keys.getPrivate())));
    }
}
