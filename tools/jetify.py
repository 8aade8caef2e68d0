#!/usr/bin/env python3
"""jetify.py DIR -- rewrites android.support.* class references to their androidx names in every .class file under DIR
(in place), the way Gradle's Jetifier does for old AARs (here: SmartRefreshLayout 2.x kernel and classics header).
Only constant-pool UTF8 entries change (class names, descriptors, signatures), so the bytecode is otherwise untouched."""
import os, struct, sys

MAP = {
    'android/support/v4/view/NestedScrollingParent': 'androidx/core/view/NestedScrollingParent',
    'android/support/v4/view/NestedScrollingChild': 'androidx/core/view/NestedScrollingChild',
    'android/support/v4/view/NestedScrollingChildHelper': 'androidx/core/view/NestedScrollingChildHelper',
    'android/support/v4/view/NestedScrollingParentHelper': 'androidx/core/view/NestedScrollingParentHelper',
    'android/support/v4/view/ScrollingView': 'androidx/core/view/ScrollingView',
    'android/support/v4/view/ViewCompat': 'androidx/core/view/ViewCompat',
    'android/support/v4/view/ViewPager': 'androidx/viewpager/widget/ViewPager',
    'android/support/v4/widget/NestedScrollView': 'androidx/core/widget/NestedScrollView',
    'android/support/v4/content/ContextCompat': 'androidx/core/content/ContextCompat',
    'android/support/v7/widget/RecyclerView': 'androidx/recyclerview/widget/RecyclerView',
    'android/support/v4/app/Fragment': 'androidx/fragment/app/Fragment',
    'android/support/v4/app/FragmentActivity': 'androidx/fragment/app/FragmentActivity',
    'android/support/v4/app/FragmentManager': 'androidx/fragment/app/FragmentManager',
    'android/support/design/widget/CoordinatorLayout': 'androidx/coordinatorlayout/widget/CoordinatorLayout',
    'android/support/design/widget/AppBarLayout': 'com/google/android/material/appbar/AppBarLayout',
    'android/support/annotation/': 'androidx/annotation/',
}
KEYS = sorted(MAP, key=len, reverse=True)


def remap(s):
    out, i = [], 0
    while i < len(s):
        j = s.find('android/support/', i)
        if j < 0:
            out.append(s[i:]); break
        out.append(s[i:j])
        for k in KEYS:
            # a class name ends at ';', '<', '$', '.', end of string; a package prefix (ending in '/') matches as is
            if s.startswith(k, j) and (k.endswith('/') or j + len(k) == len(s) or s[j + len(k)] in ';<$.'):
                out.append(MAP[k]); i = j + len(k); break
        else:
            out.append('android/support/'); i = j + len('android/support/')
    return ''.join(out)


def patch(data):
    if data[:4] != b'\xca\xfe\xba\xbe':
        return None
    count = struct.unpack('>H', data[8:10])[0]
    out, pos, idx, changed = [data[:10]], 10, 1, False
    while idx < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            raw = data[pos + 3:pos + 3 + n]
            if b'android/support/' in raw:
                new = remap(raw.decode('utf-8', 'surrogatepass')).encode('utf-8', 'surrogatepass')
                changed |= new != raw
                raw = new
            out.append(bytes([1]) + struct.pack('>H', len(raw)) + raw)
            pos += 3 + n
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out.append(data[pos:pos + size])
            pos += size
            if tag in (5, 6):
                idx += 1
        idx += 1
    out.append(data[pos:])
    return b''.join(out) if changed else None


for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if f.endswith('.class'):
            p = os.path.join(root, f)
            new = patch(open(p, 'rb').read())
            if new is not None:
                open(p, 'wb').write(new)
