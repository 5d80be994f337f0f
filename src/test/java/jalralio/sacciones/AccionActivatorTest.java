package jalralio.sacciones;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccionActivatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getChkEntregaElMd5EnHexadecimal() throws Exception
    {
        File archivo = tmp.newFile();
        Files.write(archivo.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new AccionActivator().getChk(archivo));
    }

    @Test
    public void stopNoHaceNada() throws Exception
    {
        new AccionActivator().stop(null);
    }
}
