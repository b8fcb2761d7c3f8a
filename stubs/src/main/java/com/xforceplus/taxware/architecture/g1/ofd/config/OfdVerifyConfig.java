/* Stand-in for the OFD seal library: only what z1.pdf.verify calls. */
package com.xforceplus.taxware.architecture.g1.ofd.config;

/**
 * 验签配置
 */
public class OfdVerifyConfig {

    private boolean verifyRootCa;

    public boolean isVerifyRootCa() {
        return verifyRootCa;
    }

    public void setVerifyRootCa(boolean verifyRootCa) {
        this.verifyRootCa = verifyRootCa;
    }
}
