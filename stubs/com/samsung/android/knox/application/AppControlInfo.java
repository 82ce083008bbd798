// Stand-in for the Samsung Knox SDK's AppControlInfo (not served by any registry): the entries of one
// app list.
package com.samsung.android.knox.application;

import java.util.List;

public class AppControlInfo {
    public List<String> entries;
}
