package by.eltafen.android.vktalk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="by.eltafen.android.vktalk.permission.C2D_MESSAGE";
    }
}
