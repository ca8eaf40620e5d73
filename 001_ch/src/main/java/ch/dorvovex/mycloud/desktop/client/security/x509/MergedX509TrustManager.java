/*
 * Checks TLS server certificate chains by combining the JVM default trust manager with a list of
 * extra trust managers, whose accepted issuers are merged into one list that skips custom issuers
 * already present. checkServerTrusted first runs its own path checks: it extends the chain with a
 * matching self-signed accepted issuer, logs warnings about ordering and CA status, and enforces
 * validity dates and the server-authentication key usage of the end certificate. If those checks
 * fail, they are retried on shorter prefixes of the chain that end below a known self-signed
 * issuer. Once the path checks or one retry pass, the full original chain must also pass the PKIX
 * check of the default manager or of one of the custom managers.
 */
package ch.dorvovex.mycloud.desktop.client.security.x509;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergedX509TrustManager implements X509TrustManager {

    private static final Logger LOG = LoggerFactory.getLogger(MergedX509TrustManager.class);
    /**
     * Extended key usage identifier for TLS server authentication, compared as a dotted string
     * against the entries from getExtendedKeyUsage.
     */
    private static final String SERVER_AUTH_OID = "1.3.6.1.5.5.7.3.1";
    /**
     * General-name type tag that X509Certificate.getSubjectAlternativeNames uses for dNSName
     * entries.
     */
    public static final int ALTNAME_TYPE_DNS = 2;

    private final X509TrustManager defaultTrustManager;
    private final List<X509TrustManager> customTrustManagers;
    /**
     * Holds the default manager's issuers first, in their order, then custom issuers not yet
     * listed; it also supplies the self-signed roots appended to chains.
     */
    private final List<X509Certificate> acceptedIssuers;

    MergedX509TrustManager(X509TrustManager defaultTrustManager, List<X509TrustManager> customTrustManagers) {
        this.acceptedIssuers = new ArrayList<>();
        this.defaultTrustManager = defaultTrustManager;
        this.customTrustManagers = customTrustManagers;
        // Default issuers are copied as they are, and only custom issuers go through the presence
        // check, so duplicates within the default set stay.
        Collections.addAll(acceptedIssuers, defaultTrustManager.getAcceptedIssuers());

        // Add custom cert path trustmanagers
        customTrustManagers.stream().map(X509TrustManager::getAcceptedIssuers)
            .flatMap(Arrays::stream).forEach(this::addAcceptedIssuerIfNotPresent);
    }

    private void addAcceptedIssuerIfNotPresent(X509Certificate acceptedIssuer) {
        // contains relies on X509Certificate.equals, which compares encoded certificates, so two
        // different certificates with the same subject are both kept.
        if (!acceptedIssuers.contains(acceptedIssuer)) {
            acceptedIssuers.add(acceptedIssuer);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new array is built on each call, so callers cannot change the internal list through
        // it.
        return acceptedIssuers.toArray(new X509Certificate[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (LOG.isDebugEnabled()) {
            logCertificateDetails(chain);
        }
        // The custom path check, or a shorter alternative path, must succeed before the PKIX check
        // below runs; if neither succeeds, the first CertificateException is rethrown and the
        // trust managers are never consulted.
        try {
            checkServerTrustedCertPath(chain);
        } catch (CertificateException ce) {
            LOG.error("checkServerTrusted: CertificateException: {}", ce.getMessage());
            // For a chain [A, B, C] the candidates are [A, B] and then [A], each kept only where a
            // self-signed accepted issuer matches that prefix's top issuer.
            List<X509Certificate[]> allRemainingCertPath = getAllRemainingCertPath(chain);
            if (!checkIfOneAlternativePathIsOk(allRemainingCertPath)) {
                throw ce;
            }
            LOG.info("checkServerTrusted OK - altCertPath size: {}", allRemainingCertPath.size());
        }
        // the chain must also pass the PKIX validation of one of the trust managers
        checkTrustedByTrustManagers(chain, authType);
    }

    /**
     * Tries the default manager and then each custom manager in list order, returning at the first
     * success; if all fail, it rethrows the last exception, which is the default manager's own
     * when the custom list is empty.
     */
    private void checkTrustedByTrustManagers(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException lastException;
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            lastException = e;
        }
        for (X509TrustManager customTrustManager : customTrustManagers) {
            try {
                customTrustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastException = e;
            }
        }
        throw lastException;
    }

    public List<X509TrustManager> getCustomTrustManagers() {
        return customTrustManagers;
    }

    private boolean checkIfRootCertIsInChain(X509Certificate[] chain) {
        // Issuer and subject are compared as RFC 2253 name strings, without verifying a signature;
        // an empty chain would throw ArrayIndexOutOfBoundsException here.
        int topCert = chain.length - 1;
        String issuer = chain[topCert].getIssuerX500Principal().getName();
        String subject = chain[topCert].getSubjectX500Principal().getName();
        return issuer.equals(subject);
    }

    /**
     * Returns a copy one element longer that ends with the first self-signed accepted issuer whose
     * subject equals the chain's top issuer; if none matches, the same array comes back, and
     * callers detect this by comparing lengths.
     */
    private X509Certificate[] addRootCertToChain(X509Certificate[] chain) {
        X509Certificate[] newChain = new X509Certificate[chain.length + 1];
        System.arraycopy(chain, 0, newChain, 0, chain.length);
        String issuer = chain[chain.length - 1].getIssuerX500Principal().getName();
        for (X509Certificate acceptedIssuer : acceptedIssuers) {
            String subjectTrustStore = acceptedIssuer.getSubjectX500Principal().getName();
            String issuerTrustStore = acceptedIssuer.getIssuerX500Principal().getName();
            // add root cert from trust store only if it is self signed
            if (subjectTrustStore.equals(issuer) && subjectTrustStore.equals(issuerTrustStore)) {
                newChain[chain.length] = acceptedIssuer;
                return newChain;
            }
        }
        return chain;
    }

    private void logCertificateDetails(X509Certificate[] chain) {
        StringBuilder chainAsString = new StringBuilder();

        for (X509Certificate cert : chain) {
            List<String> subjectAlternativeNames = getDnsNamesFromSubjectAlternativeNames(cert);
            StringBuilder subjectAlternativeNamesConcatenated = new StringBuilder();
            for (String subjectAlternativeName : subjectAlternativeNames) {
                subjectAlternativeNamesConcatenated.append(subjectAlternativeName).append(", ");
            }
            // The Subject = Issuer line uses the same string comparison as
            // checkIfRootCertIsInChain, so it shows whether the path checks treat this certificate
            // as a root.
            String certDetailsAsString = "\n" +
                    "----- BEGIN Certificate Details -----\n" +
                    "Subject:                          " + cert.getSubjectX500Principal() + "\n" +
                    "Issuer:                           " + cert.getIssuerX500Principal() + "\n" +
                    "Subject Alternative Names (SANs): " + subjectAlternativeNamesConcatenated + "\n" +
                    "Validity (not before):            " + cert.getNotBefore() + "\n" +
                    "Validity (not after):             " + cert.getNotAfter() + "\n" +
                    "Serial number:                    " + cert.getSerialNumber() + "\n" +
                    "Subject = Issuer:                 " + cert.getSubjectX500Principal().getName().equals(cert.getIssuerX500Principal().getName()) + "\n" +
                    "------ END Certificate Details ------";
            chainAsString.append(certDetailsAsString);
        }

        LOG.debug(chainAsString.toString());
    }

    /**
     * Gets all DNS subject alternative names from a certificate.
     *
     * @param cert certificate to be checked for subject alternative names
     * @return list with all DNS subject alternative names, or empty list if no
     * subject alternative names are specified.
     */
    @SuppressWarnings("rawtypes")
    private List<String> getDnsNamesFromSubjectAlternativeNames(X509Certificate cert) {
        List<String> result = new ArrayList<>();
        try {
            Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            // Each entry holds the Integer general-name type followed by its value; null or short
            // entries are skipped rather than failing the whole lookup.
            for (List entry : subjectAltNames) {
                if (entry == null || entry.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) entry.get(0);
                if (altNameType == null) {
                    continue;
                }
                // Only dNSName entries are kept; IP address, e-mail and other name types are
                // ignored.
                if (altNameType == ALTNAME_TYPE_DNS) {
                    String altName = (String) entry.get(1);
                    if (altName != null) {
                        result.add(altName);
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    // This method performs additional checks to the ones done by the PKIX implementation
    private void checkCertificateChain(X509Certificate[] chain) throws CertificateException {
        int chainLength = chain.length;
        LOG.debug("checkCertificateChain chainLength: {}",chainLength);
        // Every finding in this method is only logged and none of them throws, so in
        // checkServerTrustedCertPath a chain is rejected only by the date and key-usage checks.
        for (int i = 0; i < chainLength; i++) {
            // check if certificates have the correct order
            if (i + 1 < chainLength) {
                String issuer = chain[i].getIssuerX500Principal().getName();
                String parentSubject = chain[i + 1].getSubjectX500Principal().getName();
                if (!issuer.equals(parentSubject)) {
                    LOG.warn("Chain validation check not root. issuer: " + issuer + ", parentSubject: " + parentSubject);
                }
            } else {
                // the certificate at end of the chain should be self-signed
                String issuer = chain[i].getIssuerX500Principal().getName();
                String subject = chain[i].getSubjectX500Principal().getName();
                LOG.debug("checkCertificateChain ELSE: issuer {}: subject: {}  equals: {}",issuer,subject,issuer.equals(subject));
                if (!issuer.equals(subject)) {
                    LOG.warn("Chain validation at the root certificate. issuer: " + issuer + ",subject: " + subject);
                }
            }
        }
        X509Certificate rootCert = chain[chain.length - 1];
        if (!isCA(rootCert)) {
            LOG.warn("Chain validation. Root certificate is not a CA certificate");
        }
        if (!isInAcceptedIssuers(rootCert)) {
            LOG.warn("Root certificate is not present in list of accepted issuers");
        }
    }

    private boolean isInAcceptedIssuers(X509Certificate cert) {
        return acceptedIssuers.contains(cert);
    }

    private boolean isCA(X509Certificate cert) {
        // getBasicConstraints returns -1 for a non-CA certificate and otherwise its path length
        // constraint.
        return (cert.getBasicConstraints() > -1) ? true : false;
    }


    private void checkExpirationDates(X509Certificate[] chain) throws CertificateException {
        for (X509Certificate cert : chain) {
            // checkValidity tests against the current time and throws CertificateExpiredException
            // or CertificateNotYetValidException, so the first out-of-date certificate ends the
            // check.
            cert.checkValidity();
        }
    }

    private void checkExtendedKeyUsage(X509Certificate cert) throws CertificateException {
        // getExtendedKeyUsage returns null when the extension is absent; a certificate without
        // it is not restricted in purpose and is accepted.
        List<String> extKeyUsages = cert.getExtendedKeyUsage();
        if (extKeyUsages == null) {
            return;
        }
        for (String extKeyUsage : extKeyUsages) {
            // One serverAuth entry is enough; a list holding only client authentication fails.
            if (extKeyUsage.equals(SERVER_AUTH_OID)) {
                return;
            }
        }
        throw new CertificateException("Extended key usage check failed");
    }

    private void checkServerTrustedCertPath(X509Certificate[] chain) throws CertificateException {
        // addRootCertToChain appends only self-signed certificates, so at most one append happens
        // before the loop ends; when no issuer matches, the counter stops the loop after ten calls
        // that return the chain unchanged.
        int maxCertChain = 10;
        while (!checkIfRootCertIsInChain(chain) && (maxCertChain-- > 0)) {
            chain = addRootCertToChain(chain);
        }
        checkCertificateChain(chain);
        checkExpirationDates(chain);
        // Only chain[0], the server's own certificate, has its key usage checked.
        X509Certificate endCert = chain[0];
        // Check purpose: server authentication
        checkExtendedKeyUsage(endCert);
    }

    /*
     * Return a list of cert chains with a smaller size. This function can be used
     * in case of checkServerTrusted fails.
     */
    public List<X509Certificate[]> getAllRemainingCertPath(X509Certificate[] chain) throws CertificateException {
        List<X509Certificate[]> certList = new ArrayList<>();
        // A single certificate has no shorter prefix, so there are no alternatives to offer.
        if (chain.length <= 1) {
            return certList;
        }
        X509Certificate[] tmpCertChain = removeLastCertFromChain(chain);
        while (tmpCertChain.length > 0) {
            // A longer result means a self-signed accepted issuer matches this prefix's top
            // issuer; the prefix is stored without the root, and checkServerTrustedCertPath
            // appends it again.
            if (addRootCertToChain(tmpCertChain).length > tmpCertChain.length) {
                certList.add(tmpCertChain);
            }
            tmpCertChain = removeLastCertFromChain(tmpCertChain);
        }
        return certList;
    }

    private boolean checkIfOneAlternativePathIsOk(List<X509Certificate[]> certList) {
        // Prefixes arrive from longest to shortest; the first one that passes wins, and an empty
        // list gives false.
        for (X509Certificate[] chainCertPath : certList) {
            try {
                checkServerTrustedCertPath(chainCertPath);
                return true;
            } catch (CertificateException ce) {
                LOG.warn("checkIfOneAlternativePathIsOk : {} ", ce.getMessage());
            }
        }
        return false;
    }

    private X509Certificate[] removeLastCertFromChain(X509Certificate[] chain) {
        // Callers pass at least one certificate; a new array is returned and the input is left
        // untouched.
        X509Certificate[] newChain = new X509Certificate[chain.length - 1];
        System.arraycopy(chain, 0, newChain, 0, chain.length - 1);
        return newChain;
    }

}
