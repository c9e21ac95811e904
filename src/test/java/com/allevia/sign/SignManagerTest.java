/*
 * Runs under Robolectric so that android.util.Base64 works on the JVM. Each test writes CONTENT to
 * a temp file. sign builds a config with Example.config and calls SignManager. verify parses the
 * output with BouncyCastle and checks the detached flag, the carried content, the signer count and
 * each signer's signature against its own certificate.
 */
package com.allevia.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.allevia.example.Example;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignManagerTest {
    private static final byte[] CONTENT = "The file to sign".getBytes();
    /**
     * Files made through this rule are deleted after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final SignManager mSignManager = new SignManager();
    private File mSource;

    @Before
    public void setUp() throws Exception {
        mSource = mFolder.newFile();
        Files.write(mSource.toPath(), CONTENT);
    }

    /**
     * Signs source, or co-signs the signed file, with a new signer: attached in Base64, detached
     * in binary.
     */
    private File sign(File source, boolean detach, File signed, String name) throws Exception {
        CAdESConfig config = Example.config(source, signed, detach, name);
        File out = mFolder.newFile();
        if (signed == null) {
            // An empty mode is not "base64", so detached output is written as raw bytes.
            mSignManager.createCadESSignedFile(config, out.getPath(), detach ? "" : "base64");
        } else {
            mSignManager.createCadESCosignedFile(config, out.getPath(), detach ? "" : "base64");
        }
        return out;
    }

    /**
     * Checks that each signer verifies against its certificate in the file.
     */
    private CMSSignedData verify(File file, boolean detached, int signers) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Attached files are Base64 and are decoded first; detached ones are parsed as they are.
        CMSSignedData data = new CMSSignedData(detached ? bytes : Base64.decode(bytes, Base64.DEFAULT));
        assertEquals(detached, data.isDetachedSignature());
        if (detached) {
            // A detached signature holds no content, so it is parsed again with the source to
            // check the digests.
            data = new CMSSignedData(new CMSProcessableFile(mSource), bytes);
        } else {
            assertArrayEquals(CONTENT, (byte[]) data.getSignedContent().getContent());
        }
        assertEquals(signers, data.getSignerInfos().size());
        for (SignerInformation signer : data.getSignerInfos()) {
            // Takes the first certificate matching the signer id, so each signer's certificate
            // must be in the file.
            X509CertificateHolder certificate = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificate)));
        }
        return data;
    }

    @Test
    public void signsAndCosignsAttachedBase64AndDetachedBinary() throws Exception {
        for (boolean detach : new boolean[]{false, true}) {
            File signed = sign(mSource, detach, null, "First signer");
            verify(signed, detach, 1);
            CMSSignedData data = verify(sign(mSource, detach, signed, "Second signer"), detach, 2);
            // Each signer brings its own certificate, so the co-signature carries two.
            assertEquals(2, data.getCertificates().getMatches(null).size());
        }
    }

    @Test
    public void failsOnSignatureThatIsNotCmsAndOnMissingSource() throws Exception {
        // The source is plain text, not CMS, so co-signing over it must fail.
        assertThrows(Exception.class, () -> sign(mSource, false, mSource, "Signer"));
        // A missing source fails with FileNotFoundException, after the config has been built.
        assertThrows(FileNotFoundException.class, () -> sign(new File("missing.txt"), false, null, "Signer"));
    }
}
