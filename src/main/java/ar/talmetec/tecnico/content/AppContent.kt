/*
 * Holds the root of the app's content model and a built-in default for it, written in Spanish.
 * AppContent bundles navigation settings, four ContentSection blocks, a LibrarySection and a list
 * of notices into one immutable value. The companion's defaults() fills every field with fixed
 * text, so callers get a complete object without loading or parsing anything. Two file-private
 * string constants sit beside the class and are not referenced by the code here.
 */
package ar.talmetec.tecnico.content

import kotlin.collections.emptyList
import kotlin.collections.listOf

/**
 * Top-level and private, so only declarations in this same file can refer to this name.
 */
private const val PREFS = "ctm_app_content"

/**
 * File-private like PREFS. Nothing in the class or in defaults() reads it.
 */
private const val KEY_JSON = "last_valid_json"

/**
 * As a data class it gets value-based equals, hashCode, toString and copy over all nine
 * constructor properties. Every property is a val, so a changed version has to be made with copy.
 * Two instances compare equal only when every field, nested configs included, compares equal.
 */
data class AppContent(
    val revision: Int,
    val updatedAt: String,
    val navigation: NavigationConfig,
    val home: ContentSection,
    val diagnostics: ContentSection,
    val library: LibrarySection,
    val workshop: ContentSection,
    val course: ContentSection,
    val notices: List<ContentItem>
) {
    /**
     * Because defaults() lives in the companion, it can be called as AppContent.defaults() without
     * an existing instance.
     */
    companion object {
        /**
         * Each call runs the constructor again and returns a new AppContent, so callers can copy
         * or replace it freely. Revision 0 sits below any positive revision number, and updatedAt
         * is left blank. In the navigation list the last argument rises in steps of 10, from 10
         * for home to 50 for account, and all five entries pass true. ContentItem is called with
         * two, three or four arguments, so its later parameters must have defaults or overloads.
         * Of the home items, only the last one gives its badge and target on a single line. The
         * library guides pass blank strings and emptyList() for their trailing fields, and notices
         * starts empty.
         */
        fun defaults() = AppContent(
            revision = 0,
            updatedAt = "",
            navigation = NavigationConfig(
                items = listOf(
                    NavigationItemConfig("home", "Inicio", "home", true, 10),
                    NavigationItemConfig("diagnostic", "Diagnóstico", "search", true, 20),
                    NavigationItemConfig("library", "Biblioteca", "book", true, 30),
                    NavigationItemConfig("workshop", "Taller", "build", true, 40),
                    NavigationItemConfig("account", "Cuenta", "account", true, 50)
                )
            ),
            home = ContentSection(
                title = "Tu centro técnico CTM",
                intro = "Usá herramientas gratuitas desde el primer día. Si ya sos alumno, ingresá con tu cuenta CTM para continuar tu formación.",
                items = listOf(
                    ContentItem(
                        "Diagnóstico inicial",
                        "Orientación por síntomas frecuentes: hilo, puntada, arrastre y crochet.",
                        "GRATIS",
                        "diagnostic"
                    ),
                    ContentItem(
                        "Biblioteca técnica",
                        "Acceso organizado a manuales, despieces y fichas técnicas.",
                        "ALUMNOS",
                        "library"
                    ),
                    ContentItem("Acceso de alumno", "Ingresá, activá tu cuenta o comenzá la inscripción desde el Campus CTM.", "CAMPUS", "student")
                )
            ),
            diagnostics = ContentSection(
                title = "Diagnóstico CTM",
                intro = "Elegí el síntoma principal para comenzar una revisión ordenada.",
                items = listOf(
                    ContentItem("Rompe el hilo superior", "Revisar aguja, enhebrado, tensión y recorrido del hilo."),
                    ContentItem("Salta puntadas", "Revisar aguja, altura de barra y sincronización aguja/crochet."),
                    ContentItem("No arrastra la tela", "Revisar dientes, presión del prensatelas y mecanismo de arrastre."),
                    ContentItem("Se traba en la zona del crochet", "Revisar portabobina, hilo acumulado, rebabas y sincronización.")
                )
            ),
            library = LibrarySection(
                title = "Biblioteca CTM",
                intro = "Manuales, guías y material de consulta para máquinas de coser domésticas.",
                manuals = LibraryManualsConfig(
                    cardTitle = "Manuales de máquinas",
                    cardText = "Buscá manuales por marca y modelo.",
                    cardBadge = "MANUALES",
                    cardImage = "",
                    button = "Entrar",
                    screenTitle = "Manuales de máquinas",
                    screenIntro = "Buscá manuales de usuario directamente en el catálogo de LIDERMAQ.",
                    searchKicker = "MANUALES DE USUARIO",
                    searchTitle = "Buscá por marca, modelo, nombre o código",
                    searchPlaceholder = "Ej.: Singer Tradition 2250",
                    searchButton = "Buscar",
                    allButton = "Todos"
                ),
                ui = LibraryUiConfig(
                    "Guías CTM",
                    "Material de consulta rápida para máquinas de coser domésticas.",
                    "Ver guía",
                    "Ver ficha",
                    "\u2190 Volver a Biblioteca",
                    "\u2190 Volver a la guía"
                ),
                guides = listOf(
                    LibraryGuide("Guía de Prensatelas", "Identificá los prensatelas domésticos y conocé sus principales usos.", "GUÍA", "", "", emptyList()),
                    LibraryGuide("Guía de Agujas", "Tipos de agujas y aplicaciones según tela y trabajo.", "GUÍA", "", "", emptyList()),
                    LibraryGuide("Partes de la máquina", "Reconocé los principales componentes de la máquina y su función.", "GUÍA", "", "", emptyList())
                )
            ),
            workshop = ContentSection(
                title = "Taller móvil",
                intro = "El celular acompaña el trabajo real sin reemplazar la administración completa de CTM PRO Desktop.",
                items = listOf(
                    ContentItem("Próximamente", "Alta rápida de reparación, fotografías, diagnóstico, repuestos utilizados y presupuesto."),
                    ContentItem("Sincronización", "La arquitectura queda preparada para compartir datos con CTM PRO Desktop en una etapa posterior."),
                    ContentItem("Módulo profesional", "Esta herramienta formará parte del nivel CTM PRO.", "PRO")
                )
            ),
            course = ContentSection(
                title = "Formación CTM",
                intro = "Capacitación técnica para aprender mantenimiento, diagnóstico, calibración y reparación de máquinas de coser.",
                items = listOf(
                    ContentItem("Qué vas a encontrar", "Módulos ordenados, evaluaciones, material técnico, certificado y acceso a herramientas exclusivas del ecosistema CTM."),
                    ContentItem("Modalidad", "Acceso online y avance por módulos. El progreso queda guardado en tu misma cuenta del Campus CTM."),
                    ContentItem("Beneficio para egresados", "Acceso a recursos técnicos, biblioteca y CTM PRO Desktop según las condiciones de cada producto.")
                )
            ),
            notices = emptyList()
        )
    }
}
