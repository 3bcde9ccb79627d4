package ar.com.garnono.ventas.celular;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int barra = 0x7f020002;
        public static int fondo = 0x7f020005;
        public static int primario = 0x7f020008;
        public static int texto = 0x7f020009;
        public static int texto2 = 0x7f02000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f0b0000;
    }
}
