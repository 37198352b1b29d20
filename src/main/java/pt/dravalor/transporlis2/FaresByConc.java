package pt.dravalor.transporlis2;

/**
 * One fare (pass or ticket) valid in a municipality. Preco comes formatted, e.g. "40,00 €".
 */
public class FaresByConc {
    String Tipo;
    String Titulo;
    String Descricao;
    String Operador;
    String Preco;
}
