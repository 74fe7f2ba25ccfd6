package com.mivorio.dev137436.app374479.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev137436.app374479.ItemHandler;
import com.mivorio.dev137436.app374479.TrackViewModel;

public final class TrackControlsBinding extends ViewDataBinding {
    private static final ViewDataBinding.b sIncludes;
    private static final SparseIntArray sViewsWithIds = null;
    public final LinearLayout rootLayout;
    private long dirtyFlags = -1;
    private TrackViewModel track;
    private ObservableBoolean observableBoolean;
    private ViewDataBinding include;
    private ObservableInt observableInt;
    private ObservableInt progressValue;
    private String title;
    private int fontSize;
    private int padding;
    private ItemHandler handler;

    static {
        sIncludes = null;
    }

    public TrackControlsBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 5);
        rootLayout = (LinearLayout) a(bindingComponent, root, 1, sIncludes, sViewsWithIds)[0];
        rootLayout.setTag(null);
        View root2 = root;
        b_(root2);
        e();
    }

    @Override
    public final void d() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public final void e() {
        synchronized (this) {
            this.dirtyFlags = 512;
        }
        g();
    }

    @Override
    public final boolean f() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean a(int localFieldId, int bindingComponent) {
        boolean changed;
        switch (localFieldId) {
            case 0:
                changed = onChangeFlag0(bindingComponent);
                break;
            case 1:
                changed = onChangeFlag1(bindingComponent);
                break;
            case 2:
                changed = onChangeFlag2(bindingComponent);
                break;
            case 3:
                changed = onChangeFlag3(bindingComponent);
                break;
            case 4:
                changed = onChangeFlag4(bindingComponent);
                break;
            default:
                return false;
        }
        return changed;
    }

    private boolean onChangeFlag0(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        return true;
    }

    private boolean onChangeFlag1(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    private boolean onChangeFlag2(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        return true;
    }

    private boolean onChangeFlag3(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 8;
        }
        return true;
    }

    private boolean onChangeFlag4(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 16;
        }
        return true;
    }

    @Override
    public final boolean a(int localFieldId, Object obj) {
        if (8 == localFieldId) {
            this.track = (TrackViewModel) obj;
        } else if (33 == localFieldId) {
            this.observableBoolean = (ObservableBoolean) obj;
        } else if (36 == localFieldId) {
            this.include = (ViewDataBinding) obj;
        } else if (39 == localFieldId) {
            this.observableInt = (ObservableInt) obj;
        } else if (4 == localFieldId) {
            this.progressValue = (ObservableInt) obj;
        } else if (11 == localFieldId) {
            this.title = (String) obj;
        } else if (53 == localFieldId) {
            this.fontSize = ((Integer) obj).intValue();
        } else if (14 == localFieldId) {
            this.padding = ((Integer) obj).intValue();
        } else if (49 != localFieldId) {
            return false;
        } else {
            this.handler = (ItemHandler) obj;
        }
        return true;
    }
}
