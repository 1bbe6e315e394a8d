/*
 * Holds the terminal, CAD and root certificate strings of one download, both as named fields and
 * as a list ordered by the index constants, and reports whether all three are present. Downloaders
 * fill it through the setters, and callers check notEmptyChain before using toList.
 */
package com.sdk.common.rkl.onboarding.downloader;

import java.util.ArrayList;
import java.util.List;

public class CertificatesData {

    public static final int TERM_CERT_INDEX = 0;

    public static final int CAD_CERT_INDEX = 1;

    public static final int ROOT_CERT_INDEX = 2;

    /**
     * Only the setters fill this list. List.add(index, value) needs an index no larger than the
     * current size, so the setters must run in index order: terminal (0), then CAD (1), then root
     * (2).
     */
    private final List<String> list = new ArrayList<>(3);

    private String rootCertificate = null;

    private String terminalCertificate = null;

    private String cadCertificate = null;

    public String getRootCertificate() {

        return rootCertificate;

    }

    public void setRootCertificate(String rootCert) {

        this.list.add(ROOT_CERT_INDEX, rootCert);

        this.rootCertificate = rootCert;

    }

    public String getTerminalCertificate() {

        return terminalCertificate;

    }

    public void setTerminalCertificate(String termCert) {

        this.list.add(TERM_CERT_INDEX, termCert);

        this.terminalCertificate = termCert;

    }

    public String getCadCertificate() {

        return cadCertificate;

    }

    public void setCadCertificate(String cadCert) {

        this.list.add(CAD_CERT_INDEX, cadCert);

        this.cadCertificate = cadCert;

    }

    public List<String> toList() {

        return list;

    }

    /**
     * True only when exactly three entries were added and each named certificate is non-null and
     * non-empty. Calling a setter twice adds a fourth entry, which makes this false.
     */
    public boolean notEmptyChain() {

        return (list.size() == 3 && isCorrectCertificate(getRootCertificate()) &&

                isCorrectCertificate(getCadCertificate()) && isCorrectCertificate(getTerminalCertificate()));

    }

    private boolean isCorrectCertificate(String data) {

        return data != null && !data.isEmpty();

    }

}
