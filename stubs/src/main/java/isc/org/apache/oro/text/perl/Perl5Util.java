package isc.org.apache.oro.text.perl;

import java.util.Collection;

/**
 * Stand-in for the relocated copy of Jakarta ORO's Perl5Util that the import tools refer to. The
 * served oro 2.0.8 class is final, so this class hands each call to an instance of it.
 */
public class Perl5Util {

    private final org.apache.oro.text.perl.Perl5Util perl = new org.apache.oro.text.perl.Perl5Util();

    /** Splits input with the given /pattern/ into results; see oro's Perl5Util.split. */
    public synchronized void split(Collection results, String pattern, String input) {
        perl.split(results, pattern, input);
    }
}
