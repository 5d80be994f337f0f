/*
 * Checks the encryption round trip of JalralioException: create gives text different from the
 * input, and both check and the exception's message restore it. It also checks that continuar
 * rejects a wrong expected key.
 */
package jalralio.sacciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class JalralioExceptionTest
{
    @Test
    public void cifraYDescifraMensajes()
    {
        String cifrado = JalralioException.create("mensaje de prueba");
        assertNotEquals("mensaje de prueba", cifrado);
        assertEquals("mensaje de prueba", JalralioException.check(cifrado));
        assertEquals("mensaje de prueba", new JalralioException(cifrado).getMessage());
    }

    @Test
    public void continuarRechazaUnaClaveEsperadaErronea()
    {
        // All three arguments are passed encrypted; with a third value that does not match,
        // continuar must return false.
        assertFalse(JalralioException.continuar(JalralioException.create("DIU-1"),
                JalralioException.create("licencia"), JalralioException.create("clave equivocada")));
    }
}
