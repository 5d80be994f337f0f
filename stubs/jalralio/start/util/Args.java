/*
 * Sustituto simple del lanzador que aloja el módulo (no es parte de este proyecto):
 * guarda los argumentos de la línea de comandos; toString() los entrega.
 */
package jalralio.start.util;

public class Args
{
    private final String[] args;

    public Args(String[] args)
    {
        this.args = args;
    }

    @Override
    public String toString()
    {
        return String.join(" ", args);
    }
}
