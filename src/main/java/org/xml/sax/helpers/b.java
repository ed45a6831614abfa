/*
 * Growable list of five-string entries stored flat in one array, implementing f. The five-argument
 * a appends an entry after the private a(int) makes room; c and b read slots 1 and 4 of an entry
 * and return null for any index outside 0 to count minus one.
 */
package org.xml.sax.helpers;

import org.xml.sax.f;

public final class b implements f {

    int b = 0;

    String a[] = null;

    public final int a() {
        return b;
    }

    public final String c(int index) {
        // Checks against the count b rather than the array length, so unused trailing slots are
        // never read.
        if (index >= 0 && index < b) {
            return a[index * 5 + 1];
        }
        return null;
    }

    public final String b(int index) {
        if (index >= 0 && index < b) {
            return a[index * 5 + 4];
        }
        return null;
    }

    public final void a(String first, String second, String third, String fourth, String fifth) {
        // Grows first so that slots b*5 to b*5+4 exist; b rises only after all five are written.
        a(b + 1);
        a[b * 5] = first;
        a[b * 5 + 1] = second;
        a[b * 5 + 2] = third;
        a[b * 5 + 3] = fourth;
        a[b * 5 + 4] = fifth;
        b++;
    }

    // Grows the backing array (five slots per entry) to hold at least n entries.
    private final void a(int n) {
        if (n > 0 && a == null) {
            // First use allocates 25 slots, room for five entries.
            a = new String[25];
        }
        int max = a.length;
        if (max >= n * 5) {
            return;
        }
        while (max < n * 5) {
            // Doubles from the current size, e.g. 6 entries need 30 slots, so 25 becomes 50.
            max *= 2;
        }
        String newData[] = new String[max];
        // Copies only the b*5 slots in use.
        System.arraycopy(a, 0, newData, 0, b * 5);
        a = newData;
    }

}
