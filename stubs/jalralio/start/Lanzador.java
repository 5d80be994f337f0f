/*
 * Sustituto simple del lanzador que aloja el módulo (no es parte de este proyecto):
 * crea un contenedor Apache Felix, registra los argumentos como servicio
 * jalralio.start.util.Args, instala e inicia los jar de modulos/ y espera a que el contenedor se detenga.
 */
package jalralio.start;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jalralio.start.util.Args;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Lanzador
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.system.packages.extra", "org.jasypt.util.text,org.apache.axis.types");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Felix felix = new Felix(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        context.registerService(Args.class.getName(), new Args(args), null);
        File[] jars = new File("modulos").listFiles((dir, name) -> name.endsWith(".jar"));
        try
        {
            for (File jar : jars == null ? new File[0] : jars)
            {
                Bundle bundle = context.installBundle(jar.toURI().toString());
                bundle.start();
            }
        }
        catch (BundleException ex)
        {
            System.err.println("El módulo no pudo iniciarse: " + ex.getMessage());
            felix.stop();
        }
        felix.waitForStop(0);
    }
}
