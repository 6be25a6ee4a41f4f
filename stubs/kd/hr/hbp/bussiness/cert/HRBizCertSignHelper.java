/* Stand-in for the HR licence server: signs licence rows. The stand-in holds no signing key, so it signs nothing
   (null) and no row it is asked about ever carries a valid signature. */
package kd.hr.hbp.bussiness.cert;

public class HRBizCertSignHelper {

    public static String getSignData(String data, String salt) {
        return null;
    }
}
