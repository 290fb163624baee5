/*
 * Adds a PEM certificate to the keystore file at DEFAULT_KEYSTORE_LOCATION. importCertificate cuts
 * out the last BEGIN/END block and parses it as X.509. It then loads the keystore, adds the
 * certificate as a trusted entry under a time-based alias and writes the whole file back. Text
 * lacking "BEGIN CERTIFICATE" is ignored.
 */
package com.welmevio.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class SSLCertUtil {

	public static final String DEFAULT_CERT_LOCATION = "/home/appuser/bin";
	public static final String DEFAULT_KEYSTORE_LOCATION = "/home/appuser/java/lib/security/cacerts";
	
	
	public static void importCertificate(String cert) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (emptyCertificate(cert)) {
			return;
		}
		// lastIndexOf picks the final block, so from a two-certificate chain only the second is
		// imported.
		int in = cert.lastIndexOf("-----BEGIN CERTIFICATE-----");
		int fi = cert.lastIndexOf("-----END CERTIFICATE-----");
		cert = cert.substring(in, fi + "-----END CERTIFICATE-----".length());
		
        FileInputStream is = new FileInputStream(DEFAULT_KEYSTORE_LOCATION); //cacerts from Java CACERTS keystores
        char[] password = "changeit".toCharArray();//standard Java keystore password
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            keystore.load(is, password);
        } finally {
            is.close();
        }
		
        // The alias comes from the current milliseconds. Two imports in the same millisecond share
        // an alias, and the second entry replaces the first.
        String alias = "cert_" + System.currentTimeMillis();
        
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        
        InputStream certstream = new ByteArrayInputStream(cert.getBytes("UTF-8")); 
        Certificate certs = cf.generateCertificate(certstream);

        /*
         * install
         */
        File keystoreFile = new File(DEFAULT_KEYSTORE_LOCATION);

        // reload to get a fresh copy
        FileInputStream fis = new FileInputStream(keystoreFile);
        try {
            // This reload replaces the in-memory entries with the file's current contents just
            // before the new entry is added.
            keystore.load(fis, password);
        } finally {
            fis.close();
        }

        keystore.setCertificateEntry(alias, certs);

        // store the CACERTS again
        FileOutputStream out = new FileOutputStream(keystoreFile);
        // store rewrites the entire keystore file with the loaded entries plus the new one.
        keystore.store(out, password);
        out.close();
        
        certstream.close();
	}

	/**
	 * A null cert throws NullPointerException here.
	 */
	private static boolean emptyCertificate(String cert) {
		if (!cert.contains("BEGIN CERTIFICATE")) {
			return true;
		} else {
			return false;
		}
	}
	
}
