package jalralio.sacciones;

import java.util.Dictionary;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Esta clase permite acceder al contexto de OSGi del módulo y aprovechar los servicios OSGi de otros módulos.
 * 
 */
public class ActionService
{
    private static BundleContext context;

    /**
     * Cierra el contenedor OSGi.
     * */
    public static void closeFramework()
    {
        try
        {
            context.getBundle(0).stop();
        } 
        catch (BundleException ex)
        {
            Logger.getLogger(ActionService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Guarda el contexto del módulo entregado por el contenedor OSGi.
     * 
     * @param context BundleContext contiene información del módulo y sus servicios
     * */
    public static void createContext(BundleContext context)
    {
        ActionService.context = context;
    }

    /**
     * Accede a un servicio del contenedor OSGi por medio del nombre de la clase del servicio.
     * 
     * @param serviceClass nombre de la clase del servicio
     * @return servicio accedido 
     * */
    public static Object getService(String serviceClass)
    {
        ServiceReference serviceReference = context.getServiceReference(serviceClass);
        if (serviceReference == null)
        {
            return null;
        }
        return context.getService(serviceReference);
    }

    /**
     * Accede a un servicio del contenedor OSGi por medio de la clase del servicio.
     * 
     * @param serviceClass clase del servicio
     * @return servicio accedido
     * */
    public static <T> T getService(Class<T> serviceClass)
    {
        ServiceReference<T> serviceReference = context.getServiceReference(serviceClass);
        if (serviceReference == null)
        {
            return null;
        }
        return context.getService(serviceReference);
    }

    /**
     * Accede al primer servicio disponible que contenga la clase entregada en el tag de clase entregado.
     * 
     * @param <T> tipo generico para cualquier clase de servicio
     * @param registeredClass clase registrada de los servicios
     * @param classTag tag de la clase registrada
     * @return el primer servicio disponible correspondiente al tag y la clase entregados
     * @throws org.osgi.framework.InvalidSyntaxException exception generada por un syntax inválido
     * */
    public static <T> T findFirstTagService(Class<T> registeredClass, String classTag) throws InvalidSyntaxException
    {
        // Escapa los caracteres especiales del filtro
        String safeTag = classTag == null ? null
                : classTag.replace("\\", "\\\\").replace("*", "\\*").replace("(", "\\(").replace(")", "\\)");
        Optional<ServiceReference<T>> fs = context.getServiceReferences(registeredClass, "(&(classTag=" + safeTag + "))").stream().findFirst();
        if (fs.isPresent())
        {
            return context.getService(fs.get());
        } else
        {
            return null;
        }
    }

    /**
     * Registra un servicio en el contenedor OSGi para ser accedido por medio de la clase entregada.
     * 
     * @param clazz clase del servicio que se registra y la clase con que se debe acceder al servicio
     * @param service servicio que se registra para ser accedido por otros módulos
     * @param properties diccionario de propiedades del servicio
     * */
    public static void registerService(String clazz, Object service, Dictionary<String, ?> properties)
    {
        context.registerService(clazz, service, properties);
    }

    public BundleContext getContext()
    {
        return context;
    }
}
