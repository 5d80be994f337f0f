/*
 * Blocks the bundle from starting unless the environment and a set of files pass checks, and only
 * then publishes a String service. The constructor loads encrypted texts from a bundled properties
 * file into static fields. start decrypts them as needed by building a JalralioException and
 * reading its message, so the constructor must run before start. start checks the OSSEV variable
 * and the class path, then reads three serialized strings from a key file. It compares MD5
 * checksums of two other files against those strings and, if they match, registers the second
 * string; each failure shows an error dialog and rethrows.
 */
package jalralio.sacciones;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 *Clase principal del módulo, esta clase es llamada por el contenedor OSGi para verificar
 * el entorno y los archivos del módulo antes de registrar su servicio.
 * 
 */
public class AccionActivator implements BundleActivator
{
    /**
     * Valor esperado de la variable de entorno OSSEV.
     * */
    public final static String JALRALIO_V1="S1";
    /**
     * Holds the encrypted values only while the constructor copies them into the static fields
     * below.
     */
    private Properties prop = new Properties();
    
    // Mensajes de error cifrados, cargados del archivo de propiedades.
    static public String e1, e2, e3, e4, e5, e6, e7, e8, e9,
                     e10, e11, e12, e17, e18, e19, e20, e21, 
                     e22, e23, e24, e25, e26, e27;
    
    // Nombres de archivos cifrados usados en la verificación.
    static public String s1, s2, s3, s4, s5, ma;
    
    public AccionActivator() 
    {
        try
        {
            // Each e* and s* key is read once here; a key absent from the file leaves its field
            // null.
            prop.load(getClass().getResourceAsStream("/jalralio/sacciones/resources/AccionActivator.properties"));
            
            e1 = prop.getProperty("e1");
            e2 = prop.getProperty("e2");
            e3 = prop.getProperty("e3");
            e4 = prop.getProperty("e4");
            e5 = prop.getProperty("e5");
            e6 = prop.getProperty("e6");
            e7 = prop.getProperty("e7");
            e8 = prop.getProperty("e8");
            e9 = prop.getProperty("e9");
            e10 = prop.getProperty("e10");
            e11 = prop.getProperty("e11");
            e12 = prop.getProperty("e12");
            e17 = prop.getProperty("e17");
            e18 = prop.getProperty("e18");
            e19 = prop.getProperty("e19");
            e20 = prop.getProperty("e20");
            e21 = prop.getProperty("e21");
            e22 = prop.getProperty("e22");
            e23 = prop.getProperty("e23");
            e24 = prop.getProperty("e24");
            e25 = prop.getProperty("e25");
            e26 = prop.getProperty("e26");
            e27 = prop.getProperty("e27");
            
            s1 = prop.getProperty("s1");
            s2 = prop.getProperty("s2");
            s3 = prop.getProperty("s3");
            s4 = prop.getProperty("s4");
            s5 = prop.getProperty("s5");
        }
        catch (IOException ex) 
        {
            // A load failure is only logged, so the static fields keep their earlier values, which
            // are null if no instance loaded them before.
            Logger.getLogger(AccionActivator.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Inicia el módulo: valida el entorno y las sumas de verificación de los archivos
     * y registra como servicio el valor leído del archivo de llave.
     * 
     * @param bundleContext contiene información del módulo y sus servicios
     * @throws java.lang.Exception Exception generado al ocurrir una excepción en la ejecución.
     */
    @Override
    public void start(BundleContext bundleContext) throws ClassNotFoundException, JalralioException, Exception
    {
        // The context is stored before any check, so ActionService holds it even if start later
        // fails.
        ActionService.createContext(bundleContext);
        FileInputStream fis = null;        
        ObjectInputStream ois = null;
         
        try
        {          
          String envValue = System.getenv("OSSEV");
          
          // The value must equal "S1" exactly; an unset variable gives null and fails the same
          // way.
          if(envValue == null || !envValue.equals(JALRALIO_V1))
          {
              throw new JalralioException(e1);
          }
          
          String fcp = System.getProperty("java.class.path");
          System.out.println("FCP: " + fcp);
           
          // Start continues if the class path equals or contains the decrypted s3 name, or
          // contains a build/classes or target/classes folder; s3 is also the file name that
          // macFile looks for below.
          if(  !fcp.equals(new JalralioException(s3).getMessage())
                   && !fcp.contains(new JalralioException(s3).getMessage()) 
                   && !fcp.contains("build/classes") 
                   && !fcp.contains("target/classes"))
          {
              JalralioException se = new JalralioException(e24);
              Logger.getLogger(AccionActivator.class.getName()).log(Level.SEVERE, fcp, se);
              throw se;           
          }
          
          
          // The search starts three levels above the bundle's data area and keeps only entries
          // named exactly the decrypted s2. When nothing matches, listFiles returns an empty
          // array, and [0] throws an ArrayIndexOutOfBoundsException that the
          // IndexOutOfBoundsException handler turns into the e2 dialog.
          File keyFile = bundleContext.getDataFile("").getParentFile().getParentFile().getParentFile().listFiles(new FilenameFilter() 
          {  
            @Override
            public boolean accept(File dir, String name) 
            {    
                // The name is decrypted again for each directory entry the filter checks.
                JalralioException se = new JalralioException(AccionActivator.s2);
                if(name.equals(se.getMessage()))
                {
                    return true;
                }
                return false;                
            }
          })[0];
          if(keyFile == null)
          {
              throw new JalralioException(e3);
          }
          fis = new FileInputStream(keyFile);          
          ois = new ObjectInputStream(fis);
          
          // The three strings must be read in the order they were written: the expected checksum
          // of the s3 file, the value to register, and the expected checksum of the module file.
          String signedMac = (String) ois.readObject();
          String registeredValue = (String) ois.readObject();
          String signature = (String) ois.readObject();
          ois.close();
          fis.close();  
          
          
          // Searches the same directory as the key file, this time for the decrypted s3 name.
          File macFile = bundleContext.getDataFile("").getParentFile().getParentFile().getParentFile().listFiles(new FilenameFilter() 
          {
              @Override
              public boolean accept(File dir, String name) 
              {
                  JalralioException se = new JalralioException(AccionActivator.s3);                                  
                  if(name.equals(se.getMessage())) 
                  {
                      return true;
                  } 
                  return false;                
              }
          })[0];
          if(macFile == null)
          {
              throw new JalralioException(e3);
          }
          // getChk returns lowercase hex, so signedMac must be stored in lowercase to match.
          String macChecksum = getChk(macFile);
          if(!macChecksum.equals(signedMac))
          {
              throw new JalralioException(e6);
          }
                    
          
          // The path is relative to the process working directory: the decrypted s5 name inside a
          // "modulos" folder.
          File moduleFile = new File("modulos"+File.separator+JalralioException.check(s5));
          if(moduleFile == null)
          {
              throw new JalralioException(e3);
          }
          
          ServiceReference argsReference = bundleContext.getServiceReference("jalralio.start.util.Args");
          boolean apply = true;           
          // The module check is skipped only when the Args service exists, the class path contains
          // build/classes, and its text contains -chk.
          if(bundleContext.getService(argsReference) != null) 
          {
              // En desarrollo, con el parámetro -chk se omite la verificación del módulo
              if(fcp.contains("build/classes") && bundleContext.getService(argsReference).toString().contains("-chk"))
              {
                  System.out.println("Don't apply"); 
                  apply = false;
              }        
          }
          
          // The checksum is computed even when apply is false, so the module file must still exist
          // and be readable.
          String installedChecksum = getChk(moduleFile);          
          if(apply && ! installedChecksum.equals(signature))
          {
              throw new JalralioException(e6);
          }
          // The value is published under the java.lang.String class name with no properties, so
          // consumers find it by that name.
          bundleContext.registerService(String.class.getName(), registeredValue, null);          
        }
        catch(IOException ex)
        {    
            // The original IOException is replaced by a plain Exception with no message or cause;
            // only the decrypted e4 text reaches the user.
            JOptionPane.showMessageDialog(null, new JalralioException(e4).getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            throw new Exception();
        }
        catch(JalralioException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            throw ex;
        }
        catch(IndexOutOfBoundsException ex)
        {
            // Reached when either directory search finds no matching file.
            JOptionPane.showMessageDialog(null, new JalralioException(e2).getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            throw new Exception();
        }
        finally
        {
            // Releases the streams when an exception is thrown between opening them and the
            // explicit close calls.
            try
            {
                if(fis != null)
                {
                    fis.close();
                }
            }
            catch(IOException ex)
            {        
                JOptionPane.showMessageDialog(null, new JalralioException(e4).getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                throw new Exception();
            }
            try
            {
                if(ois != null)
                {
                    ois.close();
                }
            }
            catch(IOException ex)
            {
                JOptionPane.showMessageDialog(null, new JalralioException(e4).getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                throw new Exception();    
            }
        }
    }

    /**
     * Detiene el módulo; no realiza ninguna acción.
     * 
     * @param bundleContext información del módulo
     * @throws java.lang.Exception Exception generado al ocurrir una excepción en la ejecución.
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception
    {
    }

    /**
     * Reads the file in 1024-byte chunks until read returns -1, passing the digest only the bytes
     * actually read, and returns the 16-byte MD5 hash of the whole file.
     */
    public byte[] ctChk(File file) throws Exception 
    {
        InputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
 
        do 
        {
          numRead = fis.read(buffer);
          if (numRead > 0) 
          {
            complete.update(buffer, 0, numRead);
          }
        } while (numRead != -1);
 
        fis.close();
        return complete.digest();
      
    }
    
    // Suma MD5 del archivo como cadena hexadecimal
    public String getChk(File file) throws Exception
    {
        byte[] b = ctChk(file);
        // A 16-byte MD5 hash yields a 32-character string, two lowercase hex digits per byte.
        String result = "";
      
        for(int i=0; i< b.length; i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
            // preserves leading zeros. For example, byte 0x0A gives 10+256=266, written "10a",
            // which becomes "0a"; byte -1 gives 255+256=511, written "1ff", which becomes "ff".
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        
        return result;
    }
    
}
