/*
 * Exercises ActionService's static helpers against a fresh Felix framework. createContext is
 * called first with the framework's context, then services are registered and looked up by class
 * name, by Class and by tag. closeFramework ends the run by stopping the framework.
 */
package jalralio.sacciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.Hashtable;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class ActionServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void accedeALosServiciosDelContenedor() throws Exception
    {
        Felix felix = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath()));
        felix.start();
        ActionService.createContext(felix.getBundleContext());

        Runnable simple = () -> { };
        // Null properties register the service without a classTag.
        ActionService.registerService(Runnable.class.getName(), simple, null);
        assertSame(simple, ActionService.getService(Runnable.class.getName()));
        assertSame(simple, ActionService.getService(Runnable.class));
        // Looking up an interface nobody registered returns null rather than throwing.
        assertNull(ActionService.getService(Comparable.class.getName()));
        assertNull(ActionService.getService(Comparable.class));

        Runnable etiquetado = () -> { };
        Hashtable<String, String> propiedades = new Hashtable<>();
        // The tag contains parentheses, a star and a backslash; the identical string must find the
        // service and "a*" must find nothing.
        propiedades.put("classTag", "a(b)*c\\d");
        ActionService.registerService(Runnable.class.getName(), etiquetado, propiedades);
        // The untagged Runnable is also registered, yet the tagged one is returned.
        assertSame(etiquetado, ActionService.findFirstTagService(Runnable.class, "a(b)*c\\d"));
        assertNull(ActionService.findFirstTagService(Runnable.class, "a*"));

        ActionService.closeFramework();
        felix.waitForStop(10000);
        // A stopped framework returns to RESOLVED, which confirms closeFramework really stopped
        // it.
        assertEquals(Bundle.RESOLVED, felix.getState());
    }
}
