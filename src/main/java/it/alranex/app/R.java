package it.alranex.app;

/** Référentiel de ressources Android statiques. */
public final class R {

    public static final class mipmap {
        /** Icône launcher adaptative. */
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class drawable {
        /** Fond adaptatif de l'icône launcher. */
        public static int ic_launcher_background = 2130968583;
        /** Avant-plan adaptatif de l'icône launcher. */
        public static int ic_launcher_foreground = 2130968584;

        private drawable() {}
    }

    public static final class string {
        /** Nom lisible de l'application. */
        public static int app_name = 2131296257;

        private string() {}
    }

    public static final class style {
        /** Thème principal de l'application. */
        public static int Theme_AlraNex = 2131361802;

        private style() {}
    }

    private R() {
        // Constructeur interdit pour empêcher l'instanciation de la table de ressources.
    }
}
