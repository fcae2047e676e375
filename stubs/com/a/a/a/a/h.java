// Stand-in for the in-app billing library's transaction details (not served by any registry; seen
// only as com.a.a.a.a.h). The billing stand-in never makes one.
package com.a.a.a.a;

public class h {
    private h() {
    }
}
