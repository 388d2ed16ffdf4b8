package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for ZBar's result set, whose native decoder can't load here: the symbols found by the
 * last ImageScanner.scanImage call.
 */
public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
