/*
 * Checks one X.509 certificate in a fixed order: validity period, signature against an optional
 * issuer certificate, key usage bits, then revocation. The revocation step reads the certificate's
 * CRL distribution points and fetches a CRL over HTTP(S) or anonymous LDAP, stopping at the first
 * one that parses. Fetch and parse failures are printed and become a null CRL, so an unreachable
 * CRL does not fail the check. Key usage and revocation failures raise
 * CertificateVerifyTerminateException, while the signature check lets the JDK's exception
 * propagate.
 */
package z1.pdf.verify.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLReason;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;

import z1.pdf.verify.exception.CertificateVerifyTerminateException;

/**
 * 证书校验相关工具
 */
public class CertificateVerifyUtil {

    /**
     * A check runs only if every earlier check did not throw. A failed validity check is only
     * printed, so an expired certificate still goes on to the later checks.
     */
    static public void doVerify(X509Certificate certificate, X509Certificate rootCa) throws Exception {
        //1.证书时间验证
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            System.out.println("[" + certificate.getSubjectDN().toString() + "]证书过期");
        } catch (CertificateNotYetValidException e) {
            System.out.println("[" + certificate.getSubjectDN().toString() + "]证书未到起始使用时间");
        }
        // verify throws, for example a SignatureException, if rootCa's key did not sign the
        // certificate, ending doVerify before key usage and revocation are checked.
        if (rootCa != null) {
            //2.证书签名验证
            certificate.verify(rootCa.getPublicKey());
        }
        //3.密钥用法验证
        verifyKeyUsage(certificate);
        //4.吊销校验
        checkRevocationStatus(certificate);
    }

    /**
     * No CRL (no extension, no supported URL, or every fetch failing) only prints a message and
     * returns normally, so the certificate passes this check.
     */
    static void checkRevocationStatus(X509Certificate certificate) throws Exception {
        X509CRL crl = getCrlObj(certificate);
        if (crl == null) {
            System.out.println("未能解析到CRL对象信息");
            return;
        }
        // isRevoked decides revocation; the entry is fetched by serial only to build the message,
        // and a null lookup gives a message without date or reason.
        if (crl.isRevoked(certificate)) {
            X509CRLEntry x509CRLEntry = crl.getRevokedCertificate(certificate.getSerialNumber());
            if (x509CRLEntry == null) {
                throw new CertificateVerifyTerminateException("证书已吊销");
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            throw new CertificateVerifyTerminateException("证书已吊销,时间: " + dateFormat.format(x509CRLEntry.getRevocationDate()) + ", 原因: " + formatRevocationReason(x509CRLEntry.getRevocationReason()));
        }
    }

    /**
     * Null, meaning the entry has no reason code, is treated like UNSPECIFIED. Comparing ordinals
     * matches comparing the constants, and any reason no branch matches falls back to its enum
     * name.
     */
    static String formatRevocationReason(CRLReason reasonCode) {
        if (reasonCode == null || reasonCode.ordinal() == CRLReason.UNSPECIFIED.ordinal()) {
            return "未说明撤销原因";
        } else if (reasonCode.ordinal() == CRLReason.KEY_COMPROMISE.ordinal()) {
            return "已知或怀疑证书主题的私钥已被泄露";
        } else if (reasonCode.ordinal() == CRLReason.CA_COMPROMISE.ordinal()) {
            return "已知或怀疑证书主题的私钥已被泄露";
        } else if (reasonCode.ordinal() == CRLReason.AFFILIATION_CHANGED.ordinal()) {
            return "主题的名称或其他信息已更改";
        } else if (reasonCode.ordinal() == CRLReason.SUPERSEDED.ordinal()) {
            return "证书已被取代";
        } else if (reasonCode.ordinal() == CRLReason.CESSATION_OF_OPERATION.ordinal()) {
            return "不再需要证书";
        } else if (reasonCode.ordinal() == CRLReason.CERTIFICATE_HOLD.ordinal()) {
            return "证书已被搁置";
        } else if (reasonCode.ordinal() == CRLReason.UNUSED.ordinal()) {
            return "未使用";
        } else if (reasonCode.ordinal() == CRLReason.REMOVE_FROM_CRL.ordinal()) {
            return "证书以前处于暂停状态，应从CRL中删除";
        } else if (reasonCode.ordinal() == CRLReason.PRIVILEGE_WITHDRAWN.ordinal()) {
            return "授予证书主题的权限已被撤销";
        } else if (reasonCode.ordinal() == CRLReason.AA_COMPROMISE.ordinal()) {
            return "已知或怀疑证书主题的私钥已被泄露";
        }
        return reasonCode.name();
    }

    /**
     * 密钥使用验证
     *
     * @param certificate
     */
    private static void verifyKeyUsage(X509Certificate certificate) throws CertificateVerifyTerminateException {
        // getKeyUsage returns null when the extension is absent, which is rejected. Index 0 is
        // digitalSignature and index 1 nonRepudiation in X.509 bit order; both must be set, and
        // the first unset one picks the message.
        boolean[] keyUsages = certificate.getKeyUsage();
        if (keyUsages == null || keyUsages[0] == false) {
            throw new CertificateVerifyTerminateException("密钥用法验证无效:digital_signature");
        }
        if (keyUsages[1] == false) {
            throw new CertificateVerifyTerminateException("密钥用法验证无效:non_repudiation");
        }
    }

    /**
     * @param certificate 证书
     */
    private static X509CRL getCrlObj(X509Certificate certificate) throws Exception {
        //根据证书对象解析CRL列表url地址 (2.5.29.31: CRL分发点扩展)
        byte[] extVal = certificate.getExtensionValue("2.5.29.31");
        //如果证书没有crl列表信息,返回null
        if (extVal == null) {
            System.out.println("证书文件不存在CRL分发点信息");
            return null;
        }
        //解析crl-url
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(extVal);
        // getExtensionValue wraps the extension in a DER OCTET STRING, so two reads are needed:
        // the outer octet string, then its contents as the distribution point sequence. A
        // different encoding makes the casts throw ClassCastException out of doVerify.
        ASN1InputStream asn1InputStream = new ASN1InputStream(byteArrayInputStream);
        DEROctetString derOctetString = (DEROctetString) asn1InputStream.readObject();
        ASN1InputStream asn1InputStream2 = new ASN1InputStream(derOctetString.getOctets());
        DLSequence dlSequence = (DLSequence) asn1InputStream2.readObject();

        List<String> crlUrls = new ArrayList<>();
        // Each element is one distribution point. The inner loop takes element 0 of each sequence
        // and unwraps each tagged object until it reaches an octet string, the form the tagged URI
        // name is read in here. A pass that changes nothing, such as on an empty sequence, leaves
        // object equal to last and ends the loop.
        for (int i = 0; i < dlSequence.size(); i++) {
            Object object = dlSequence.getObjectAt(i), last = null;
            while (!(object instanceof DEROctetString) && object != last) {
                last = object;
                if (object instanceof ASN1Sequence) {
                    if (((ASN1Sequence) object).size() > 0) {
                        object = ((ASN1Sequence) object).getObjectAt(0);
                    }
                }
                if (object instanceof ASN1TaggedObject) {
                    object = ((ASN1TaggedObject) object).getObject();
                }
            }
            //无url的分发点(如目录名)跳过
            if (!(object instanceof DEROctetString)) continue;
            // Decoded with the platform default charset; only the first name of each point is
            // reached, since the walk always takes element 0.
            String url = new String(((DEROctetString) object).getOctets());
            System.out.println(url);
            crlUrls.add(url);
        }

        X509CRL crl = null;
        // URLs are tried in certificate order and the first that yields a CRL wins. The http
        // prefix test also accepts https; other schemes are skipped.
        for (String crlUrl : crlUrls) {
            if (crlUrl.startsWith("http")) {
                crl = getCrlByHttp(crlUrl);
            } else if (crlUrl.startsWith("ldap://")){
                crl = getCrlByLdap(crlUrl);
            }
            if (crl != null){
                break;
            }
        }
        return crl;
    }

    /**
     * 从http(https)链接中获取crl
     */
    private static X509CRL getCrlByHttp(String crlUrl) throws Exception {
        ByteArrayInputStream in = null;
        X509CRL crl = null;
        // Any failure, including a non-success status thrown by httpGet or bytes that are not a
        // CRL, is printed and leaves crl null, so getCrlObj tries the next URL.
        try {
            byte[] result = httpGet(crlUrl);
            in = new ByteArrayInputStream(result);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            crl = (X509CRL) cf.generateCRL(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return crl;
    }

    /**
     * 通过ldap地址获取crl
     *
     * @param crlUrl
     * @return
     * @throws Exception
     */
    private static X509CRL getCrlByLdap(String crlUrl) throws Exception {
        if(crlUrl == null || "".equals(crlUrl)){
            return null;
        }
        ByteArrayInputStream in = null;
        X509CRL crl = null;
        try {
            // Only the lowercase scheme is rewritten; the DN path in the URL stays part of the
            // provider URL, so the search below runs relative to that entry.
            crlUrl = crlUrl.replace("ldap://", "LDAP://");
            LdapContext ctx = ldapConnect(crlUrl);
            byte[] fileContent = null;
            if (ctx == null) {
                return null;
            }
            // The ;binary option makes the CRL attribute arrive as a byte array, which the cast
            // below relies on.
            String filter = "objectClass=cRLDistributionPoint";
            String returningAttributes[] = {"certificateRevocationList;binary"};
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setReturningAttributes(returningAttributes);
            NamingEnumeration<SearchResult> answer = ctx.search("", filter, searchControls);
            // Takes the first value of the first returned attribute of the first result that has
            // one.
            while (answer.hasMore() && fileContent == null) {
                SearchResult result = answer.next();
                NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
                while (attrs.hasMore()) {
                    Attribute attr = attrs.next();
                    fileContent = (byte[]) attr.get();
                    break;
                }
            }
            in = new ByteArrayInputStream(fileContent);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            crl = (X509CRL) cf.generateCRL(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return crl;
    }

    /**
     * 证书序列号
     *
     * @param cert
     * @return
     */
    private static String getSerialNumber(X509Certificate cert) {
        if (null == cert) return null;
        byte[] serial = cert.getSerialNumber().toByteArray();
        if (serial.length > 0) {
            String serialNumberString = new String();
            for (int i = 0; i < serial.length; i++) {
                // toHexString sign-extends negative bytes, so the last two digits are kept: byte
                // -1 gives ffffffff, trimmed to ff; byte 10 gives a, padded to 0a. Each pair is
                // followed by a space, including the last.
                String s = Integer.toHexString(serial[i]);
                if (s.length() == 8) {
                    s = s.substring(6);
                } else if (1 == s.length()) {
                    s = "0" + s;
                }
                serialNumberString += s + " ";
            }
            return serialNumberString;
        } else {
            return null;
        }
    }

    /**
     * 连接ldap
     *
     * @param url
     * @return
     */
    private static LdapContext ldapConnect(String url) {
        // Anonymous bind with empty principal and credentials and a 5000 ms connect timeout. Any
        // naming failure is printed and yields null, which getCrlByLdap treats as no CRL.
        Hashtable<String, String> env = new Hashtable<String, String>();
        String factory = "com.sun.jndi.ldap.LdapCtxFactory";
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, "");
        env.put(Context.SECURITY_CREDENTIALS, "");
        env.put(Context.BATCHSIZE, "1000");
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");

        LdapContext ldapContext = null;
        try {
            ldapContext = new InitialLdapContext(env, null);
            System.out.println("ldap connect success");
        } catch (AuthenticationException e) {
            System.out.println("ldap认证失败");
        } catch (NamingException e) {
            System.out.println("ldap参数有误导致连接失败");
        }
        return ldapContext;
    }

    /**
     * get无参数
     */
    private static byte[] httpGet(String url) throws Exception {
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS) //超时设置
                .readTimeout(10, TimeUnit.SECONDS) //超时设置
                .writeTimeout(10, TimeUnit.SECONDS) //超时设置
                .build();

        // HttpUrl.parse returns null for a string it cannot parse, so newBuilder then throws,
        // which getCrlByHttp catches.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url)
                .newBuilder();
        HttpUrl u = urlBuilder.build();
        //创建一个Request
        Request request = new
                Request.Builder()
                .get()
                .url(u)
                .build();
        Response response = client.newCall(request).execute();
        // The body is read before the status check so a failed response's body can go into the
        // exception message.
        byte[] result = response.body().bytes();
        if (response.isSuccessful()) {
            return result;
        } else {
            throw new Exception("http请求失败,Url: " + url + "状态码: " + response.code() + ", 请求结果: " + new String(result));
        }
    }
}
