package jalralio.sacciones;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.axis.types.HexBinary;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 *Excepción cuyo mensaje se entrega cifrado; también permite comprobar el DIU para validar la licencia.
 * 
 */
public class JalralioException extends Exception
{

    private String mensaje="";
    private BasicTextEncryptor bte;

    /**
     * Crea una nueva instancia de JalralioException desencriptando el mensaje entregado.
     * 
     * @param mensaje mensaje encriptado que se muestra al usuario 
     * */
    public JalralioException(String mensaje)
    {
        bte = new BasicTextEncryptor();
        bte.setPassword("S1");
        this.mensaje= bte.decrypt(mensaje);
    }

    /**
     * Retorna el mensaje de la excepción.
     * 
     * @return el mensaje de la excepción
     * */
    @Override
    public String getMessage()
    {
        return mensaje;
    }

    /**
     * Crea un string encriptado por medio del mensaje.
     * 
     * @param mensaje mensaje
     * @return string encriptado
     * */
    static public String create(String mensaje)
    {
        BasicTextEncryptor bte = new BasicTextEncryptor();
        bte.setPassword("S1");
        return bte.encrypt(mensaje);
    }
    
    /**
     * Entrega el mensaje desencriptado.
     * 
     * @param mensaje mensaje encriptado
     * @return mensaje desencriptado
     * */
    static public String check (String mensaje){
        BasicTextEncryptor bte = new BasicTextEncryptor();
        bte.setPassword("S1");
        
        return bte.decrypt(mensaje);
    }

    /**
     * Comprueba si el proceso puede continuar comparando el HMAC-SHA512 del DIU, firmado con la clave de la licencia, con la clave esperada. 
     * 
     * @param diu DIU encriptado
     * @param lic clave de la licencia encriptada
     * @param aktif clave esperada encriptada
     * @return <code>true</code> si el proceso debe continuar o <code>false</code> si no
     */
    static public boolean continuar(String diu, String lic, String aktif)
    {
        diu = check(diu);
        lic = check(lic);
        aktif = check(aktif);

            try
            {
                byte[] keyBytes = lic.getBytes();
                SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA512");

                Mac mac = Mac.getInstance("HmacSHA512");
                mac.init(signingKey);
                byte[] rawHmac = mac.doFinal(diu.getBytes());
                return  HexBinary.encode(rawHmac).equals(aktif);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
    }
}
