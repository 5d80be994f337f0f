/*
 * Tests three things about AccionActivator: its checksum helper, its stop method, and that
 * starting the compiled module inside an embedded Felix framework fails at each step of a growing
 * but still invalid environment. Each failed start is observed through the error dialog it opens.
 * mensajeAlIniciar captures that dialog's text and closes it. mensaje turns AccionActivator's
 * encrypted constants into readable text through JalralioException, so the two can be compared.
 * The framework and the java.class.path property are restored in finally blocks.
 */
package jalralio.sacciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public class AccionActivatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getChkEntregaElMd5EnHexadecimal() throws Exception
    {
        File archivo = tmp.newFile();
        Files.write(archivo.toPath(), "abc".getBytes("UTF-8"));
        // The expected value is the MD5 digest of the three UTF-8 bytes of "abc", written as 32
        // lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new AccionActivator().getChk(archivo));
    }

    @Test
    public void stopNoHaceNada() throws Exception
    {
        // A null context must not make stop throw; the test passes simply by returning.
        new AccionActivator().stop(null);
    }

    // Inicia el módulo construido en un contenedor Felix cuyo caché queda en la carpeta de trabajo de la prueba
    @Test(timeout = 120000)
    public void startRechazaElEntornoSinLlaveValida() throws Exception
    {
        new AccionActivator(); // carga los mensajes y nombres cifrados
        File trabajo = tmp.newFolder();
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(trabajo, "felix-cache").getPath());
        // Exporting these packages from the system bundle lets the module's jasypt and Axis
        // imports resolve against the test class path.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.jasypt.util.text,org.apache.axis.types");
        Felix felix = new Felix(config);
        felix.start();
        try
        {
            // A "reference:" location installs target/classes in place, so the module must already
            // be compiled there.
            Bundle modulo = felix.getBundleContext().installBundle("reference:" + new File("target/classes").toURI());
            assertEquals(mensaje(AccionActivator.e2), mensajeAlIniciar(modulo));

            File llave = new File(trabajo, mensaje(AccionActivator.s2));
            Files.write(llave.toPath(), "no es una llave".getBytes("UTF-8"));
            // Adding a key file with plain text content changes the expected failure from e2 to
            // e4.
            assertEquals(mensaje(AccionActivator.e4), mensajeAlIniciar(modulo));

            // The key is rewritten as three serialized strings and the s3 file is added, after
            // which the expected failure becomes e6.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(llave)))
            {
                oos.writeObject("suma");
                oos.writeObject("valor");
                oos.writeObject("firma");
            }
            Files.write(new File(trabajo, mensaje(AccionActivator.s3)).toPath(), "lanzador".getBytes("UTF-8"));
            assertEquals(mensaje(AccionActivator.e6), mensajeAlIniciar(modulo));

            String classPath = System.getProperty("java.class.path");
            // Replacing the class path with one unrelated jar changes the expected failure to e24;
            // the real value is put back even if the assertion fails.
            System.setProperty("java.class.path", "otro.jar");
            try
            {
                assertEquals(mensaje(AccionActivator.e24), mensajeAlIniciar(modulo));
            }
            finally
            {
                System.setProperty("java.class.path", classPath);
            }
        }
        finally
        {
            // The framework is stopped even when an assertion fails, waiting at most 10000 ms.
            felix.stop();
            felix.waitForStop(10000);
        }
    }

    private static String mensaje(String cifrado)
    {
        // Decodes a constant the same way the module reports errors, by reading the message of a
        // JalralioException built from it.
        return new JalralioException(cifrado).getMessage();
    }

    // Inicia el módulo, que debe fallar, y devuelve el mensaje del diálogo de error, que se cierra
    private static String mensajeAlIniciar(Bundle modulo)
    {
        AtomicReference<String> mensaje = new AtomicReference<>();
        // On WINDOW_OPENED of any JDialog, the message of each JOptionPane in its content pane is
        // stored (the last one wins), and the dialog is disposed so it needs no user input.
        AWTEventListener cerrar = evento ->
        {
            if (evento.getID() == WindowEvent.WINDOW_OPENED && evento.getSource() instanceof JDialog)
            {
                JDialog dialogo = (JDialog) evento.getSource();
                for (Component c : dialogo.getContentPane().getComponents())
                {
                    if (c instanceof JOptionPane)
                    {
                        mensaje.set(String.valueOf(((JOptionPane) c).getMessage()));
                    }
                }
                dialogo.dispose();
            }
        };
        // The listener is added just before start and removed in finally, so it only sees dialogs
        // opened during this one start.
        Toolkit.getDefaultToolkit().addAWTEventListener(cerrar, AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            modulo.start();
            fail("el módulo no debe iniciar");
        }
        catch (BundleException ex)
        {
            // A BundleException is the expected path; the state check also rules out a bundle left
            // ACTIVE.
            assertNotEquals(Bundle.ACTIVE, modulo.getState());
        }
        finally
        {
            Toolkit.getDefaultToolkit().removeAWTEventListener(cerrar);
        }
        // Null if no dialog containing an option pane opened.
        return mensaje.get();
    }
}
