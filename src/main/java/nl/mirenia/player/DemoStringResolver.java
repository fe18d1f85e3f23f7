/*
 * Translates fixed Dutch interface strings into Android string resources through one lookup method
 * and one helper. resolve compares its argument against a table of exact string literals. On a
 * hit, it passes the matching resource id and the original text to appString. appString reads the
 * resource through the shared DemoApplication.instance, or returns the original text when that
 * field is null. Text that matches no literal comes back as passed in, and null becomes an empty
 * string. The only state involved is that static application field, and the class keeps none of
 * its own.
 */
package nl.mirenia.player;

// Maps built-in Dutch UI text to its localized string resource; unknown text is returned unchanged.
final class DemoStringResolver {

    /**
     * Returns a display string for the given Dutch text. The result is never null: an empty string
     * for null input, a resource string or the input itself for known text, and the input
     * unchanged for anything else. For example, resolve("Annuleren") yields
     * getString(R.string.demo_text_18) when the application instance is set, and "Annuleren" when
     * it is not.
     */
    static String resolve(String source) {
        // A switch on a null String throws NullPointerException in Java, so this guard must stay
        // ahead of the switch. It also means callers get "" rather than null for missing text.
        if (source == null) return "";

        // Java matches String cases by hashCode and then equals, so a match needs an exact
        // character-for-character copy, including case, spaces, punctuation and newlines. The
        // order of the cases has no effect, because every label must be a distinct constant. A
        // duplicated label fails to compile rather than shadowing the earlier one.
        switch (source) {
            // The leading newline is part of the key, so the same sentence passed without it falls
            // through to default and is returned untranslated.
            case "\nBediening geblokkeerd zolang de verbinding ontbreekt.":
                return appString(R.string.demo_text_0, source);
            // This is a fragment with a space on both sides. It matches only when passed alone
            // with exactly those spaces, not as part of a longer built-up sentence. The trimmed
            // form "bestand(en)," is not a key.
            case " bestand(en), ":
                return appString(R.string.demo_text_3, source);
            // This is another fragment. The leading semicolon and space are part of the key.
            case "; bank vol":
                return appString(R.string.demo_text_7, source);
            case "Alleen WAV en MP3":
                return appString(R.string.demo_text_13, source);
            case "Alleen lezen":
                return appString(R.string.demo_text_15, source);
            case "Alles selecteren":
                return appString(R.string.demo_text_16, source);
            // This is matched separately from "Uitgang: Android standaard" further down. Resolving
            // the two pieces one by one gives two resources, and resolving the joined text gives a
            // third.
            case "Android standaard":
                return appString(R.string.demo_text_17, source);
            case "Annuleren":
                return appString(R.string.demo_text_18, source);
            case "Audio actief • STOP ALL stopt alle jingles":
                return appString(R.string.demo_text_19, source);
            case "Audio gestopt: andere app of telefoongesprek":
                return appString(R.string.demo_text_20, source);
            case "Audio gestopt: uitgang losgekoppeld":
                return appString(R.string.demo_text_21, source);
            case "Audio importeren…":
                return appString(R.string.demo_text_22, source);
            case "Audio-uitgang":
                return appString(R.string.demo_text_23, source);
            case "Audiobestand vervangen":
                return appString(R.string.demo_text_24, source);
            // The size in the text is literal. A message built with a different number would not
            // match this case.
            case "Bestand groter dan 1 GB":
                return appString(R.string.demo_text_31, source);
            case "Bestand is te groot":
                return appString(R.string.demo_text_32, source);
            case "Bestandsnaam te lang":
                return appString(R.string.demo_text_34, source);
            case "Cart leegmaken?":
                return appString(R.string.demo_text_36, source);
            case "Cartnaam":
                return appString(R.string.demo_text_37, source);
            case "Cartvolume":
                return appString(R.string.demo_text_38, source);
            case "Cartvolume (%)":
                return appString(R.string.demo_text_39, source);
            case "Certificaat ontbreekt":
                return appString(R.string.demo_text_40, source);
            // Long sentences must be passed verbatim. A single changed character, such as a
            // missing final period, sends them to default.
            case "Code onjuist, verlopen of opgebruikt. Open op Windows een nieuwe code.":
                return appString(R.string.demo_text_41, source);
            case "Contact":
                return appString(R.string.demo_text_42, source);
            case "Controleer Windows.":
                return appString(R.string.demo_text_43, source);
            case "Controleer adres, poort en code":
                return appString(R.string.demo_text_44, source);
            case "Controleer het geluid; Android bepaalt de beschikbare route":
                return appString(R.string.demo_text_45, source);
            case "Controleren":
                return appString(R.string.demo_text_46, source);
            case "De demoperiode is niet actief":
                return appString(R.string.demo_text_47, source);
            case "Veilig koppelen…":
                return appString(R.string.demo_text_166, source);
            case "Verbinden":
                return appString(R.string.demo_text_167, source);
            // The id here comes from a managed_demo resource rather than a demo_text one. Each
            // case picks its own id, so neighbouring labels can point into either naming group.
            case "Verbind met internet om je testperiode te activeren. De toegekende testdagen verschijnen na activatie. Daarna kun je offline spelen.":
                return appString(R.string.managed_demo_4, source);
            // The trailing space is part of the key, so this matches only the bare prefix, never
            // the prefix joined to a name.
            case "Verbonden met ":
                return appString(R.string.demo_text_169, source);
            case "Wacht tot import klaar is":
                return appString(R.string.demo_text_180, source);
            case "Demo activeren / controleren":
                return appString(R.string.demo_text_48, source);
            case "Doorgaan":
                return appString(R.string.demo_text_49, source);
            // Upper-case tokens are compared case-sensitively, so "empty" or "Empty" would fall
            // through to default and come back unchanged. The same holds for ERROR, LOADING,
            // PAUSED, PLAYING and READY below.
            case "EMPTY":
                return appString(R.string.demo_text_50, source);
            case "ERROR":
                return appString(R.string.demo_text_51, source);
            case "Bedankt voor het testen!":
                return appString(R.string.demo_text_30, source);
            case "Banknaam":
                return appString(R.string.demo_text_29, source);
            case "Bank verwijderen?":
                return appString(R.string.demo_text_28, source);
            case "Bank verwijderen":
                return appString(R.string.demo_text_27, source);
            case "Auto Play":
                return appString(R.string.demo_text_26, source);
            // This prefix ends in a colon and a space. Only that exact prefix resolves, not the
            // prefix plus a message.
            case "Audiofout: ":
                return appString(R.string.demo_text_25, source);
            case "Aangevinkte items verwijderen?":
                return appString(R.string.demo_text_9, source);
            case "Ongebruikte audio opruimen":
                return appString(R.string.demo_text_97, source);
            // The key contains a middle dot followed by a space. A different separator character
            // would not match.
            case "Niet verbonden · ":
                return appString(R.string.demo_text_93, source);
            case "Nieuwe bank":
                return appString(R.string.demo_text_94, source);
            case "Nog niet verbonden":
                return appString(R.string.demo_text_96, source);
            case "Niet leesbaar":
                return appString(R.string.demo_text_92, source);
            case "Niet bevestigd; niet opnieuw verstuurd. ":
                return appString(R.string.demo_text_91, source);
            case "Naam wijzigen":
                return appString(R.string.demo_text_90, source);
            case "Mute":
                return appString(R.string.demo_text_89, source);
            case "Mastervolume":
                return appString(R.string.demo_text_87, source);
            // The count inside the sentence is part of the key. Changing the number in the calling
            // text means this case no longer applies.
            case "Maximaal 16 gelijktijdige carts":
                return appString(R.string.demo_text_88, source);
            // This differs from " bestand(en), " above only by its last word. Each fragment has
            // its own resource, and neither matches the other.
            case " bestand(en) toegevoegd":
                return appString(R.string.demo_text_2, source);
            case "Lege cart":
                return appString(R.string.demo_text_86, source);
            case "LOADING":
                return appString(R.string.demo_text_85, source);
            case "Korte handleiding":
                return appString(R.string.demo_text_84, source);
            case "Koppelen mislukt":
                return appString(R.string.demo_text_82, source);
            // This is a distinct key from "Koppelen" two cases below. An exact match never falls
            // back to a shorter label, so each form needs its own case.
            case "Koppelen aan Windows":
                return appString(R.string.demo_text_81, source);
            case "Koppelen":
                return appString(R.string.demo_text_80, source);
            case "Koppelcode uit Windows":
                return appString(R.string.demo_text_79, source);
            case "Koppelantwoord te groot":
                return appString(R.string.demo_text_78, source);
            case "Kan niet laden: ":
                return appString(R.string.demo_text_77, source);
            // The ellipsis here is the single character used in the literal. Three separate
            // periods would be a different string and would not match.
            case "Jingle Player wordt geopend…":
                return appString(R.string.demo_text_75, source);
            // Two expiry messages follow, one with and one without a day count. They map to
            // different resources, so callers get whichever text they pass in exactly.
            case "Je testperiode is afgelopen. Koop de volledige versie om verder te spelen.":
                return appString(R.string.managed_demo_3, source);
            case "Je testperiode van 7 dagen is afgelopen. Koop de volledige versie om verder te spelen.":
                return appString(R.string.demo_text_74, source);
            case "Je Android-bibliotheek blijft apart. Terug opent de zelfstandige player.":
                return appString(R.string.demo_text_73, source);
            case "JSON-bestand te groot; origineel behouden":
                return appString(R.string.demo_text_72, source);
            // The limits written into the sentence are plain text inside the key and are not
            // checked against anything by this method.
            case "Import te groot: maximaal 1000 bestanden per keer en 10000 playlistregels":
                return appString(R.string.demo_text_71, source);
            case "Import groter dan 2 GB":
                return appString(R.string.demo_text_70, source);
            case "Geselecteerde regel omlaag":
                return appString(R.string.demo_text_69, source);
            case "Geselecteerde regel omhoog":
                return appString(R.string.demo_text_68, source);
            case "Gereed":
                return appString(R.string.demo_text_67, source);
            // Non-ASCII letters such as the ë here must match the same Unicode code points. A
            // decomposed form of the same letter would fall through to default.
            case "Geen veilig verwijderbare audio. Bestaande en geëxporteerde bestanden blijven beschermd.":
                return appString(R.string.demo_text_66, source);
            case "Geen ondersteunde audio":
                return appString(R.string.demo_text_65, source);
            case "Geen ondersteunde Windows-player":
                return appString(R.string.demo_text_64, source);
            case "Geen ondersteunde Android-playlist":
                return appString(R.string.demo_text_63, source);
            case "Geen geldige Android-playlist; huidige lijst behouden":
                return appString(R.string.demo_text_62, source);
            case "Geen clientcertificaten":
                return appString(R.string.demo_text_61, source);
            case "Geen browser beschikbaar: ":
                return appString(R.string.demo_text_60, source);
            case "Geen banken in profiel":
                return appString(R.string.demo_text_59, source);
            case "Geen audiofocus beschikbaar":
                return appString(R.string.demo_text_58, source);
            case "Geen antwoord van Windows":
                return appString(R.string.demo_text_57, source);
            case "Geen actuele verbinding; tik niet uitgevoerd":
                return appString(R.string.demo_text_56, source);
            case "Gedempt":
                return appString(R.string.demo_text_55, source);
            case "Exportbescherming niet beschikbaar; export afgebroken":
                return appString(R.string.demo_text_54, source);
            case "Even wachten: vorige tik wordt verstuurd":
                return appString(R.string.demo_text_53, source);
            // This also depends on an accented letter matching exactly.
            case "Er moet één bank blijven bestaan":
                return appString(R.string.demo_text_52, source);
            // This fragment begins with a space and has no trailing punctuation. It is distinct
            // from the other suffix fragments near it.
            case " ongebruikte kopieën verwijderd":
                return appString(R.string.demo_text_4, source);
            case "; niet geladen: ":
                return appString(R.string.demo_text_8, source);
            case " ontbrekende audiobestanden":
                return appString(R.string.demo_text_5, source);
            case "Selecteer ":
                return appString(R.string.demo_text_139, source);
            case "Playlist openen…":
                return appString(R.string.demo_text_123, source);
            case "Playlist opslaan":
                return appString(R.string.demo_text_125, source);
            case "Uitgevoerd op Windows":
                return appString(R.string.demo_text_165, source);
            // Case matters. This upper-case label is separate from any mixed-case "Stop all" text,
            // which would not match.
            case "STOP ALL OP WINDOWS":
                return appString(R.string.demo_text_138, source);
            case "Uitgang: ":
                return appString(R.string.demo_text_163, source);
            case "Start mislukt: ":
                return appString(R.string.demo_text_149, source);
            case "PAUSED":
                return appString(R.string.demo_text_113, source);
            case "Ongeldige koppeling":
                return appString(R.string.demo_text_105, source);
            case "Serveridentiteit ontbreekt":
                return appString(R.string.demo_text_145, source);
            case "Koppeling kon niet worden opgeslagen":
                return appString(R.string.demo_text_83, source);
            case "Privacybeleid":
                return appString(R.string.demo_text_130, source);
            case " · geluid op pc":
                return appString(R.string.demo_text_6, source);
            case "Ongeldig serverantwoord":
                return appString(R.string.demo_text_103, source);
            // The day count and every clause belong to the key. Any rewording of the sentence in
            // calling code breaks the match silently, returning the Dutch text instead of the
            // resource.
            case "Test alle functies 7 dagen. Verbind één keer met internet om te activeren. Daarna kun je offline spelen. Bij opnieuw installeren blijft de oorspronkelijke einddatum gelden.":
                return appString(R.string.demo_text_153, source);
            case "Ongeldige poort":
                return appString(R.string.demo_text_106, source);
            case "Tik op Koppelen en neem het pc-adres en de code van Windows over.":
                return appString(R.string.demo_text_156, source);
            case "Playlist leegmaken?":
                return appString(R.string.demo_text_121, source);
            case "controleer pc, wifi en koppelcode":
                return appString(R.string.demo_text_188, source);
            case "Vink eerst één of meer regels aan":
                return appString(R.string.demo_text_172, source);
            case "dagen resterend":
                return appString(R.string.demo_text_189, source);
            case "Tik op Koppelen en gebruik de 6-cijferige code van Windows":
                return appString(R.string.demo_text_155, source);
            case "Toevoegen aan playlist: ":
                return appString(R.string.demo_text_160, source);
            case "Profiel opgeslagen":
                return appString(R.string.demo_text_134, source);
            case "Windows weigert de opdracht":
                return appString(R.string.demo_text_183, source);
            case "Verkeerde Windows-server; koppel opnieuw":
                return appString(R.string.demo_text_170, source);
            case "Server gewijzigd tijdens koppelen":
                return appString(R.string.demo_text_142, source);
            // Embedded "\n\n" pairs are part of the key, so the text must be passed with the same
            // line breaks.
            case "Zet jingles klaar via + Audio of de + op een cart.\n\nHoud een regel vast om de volgorde te veranderen.":
                return appString(R.string.demo_text_186, source);
            case "Profiel opslaan":
                return appString(R.string.demo_text_135, source);
            case "Voor activatie verzenden we een afgeleide apparaatcode. We bewaren de eerste activatiedatum om opnieuw starten van de proefperiode te voorkomen. Geen account en geen audiobestanden worden verstuurd.":
                return appString(R.string.demo_text_174, source);
            case "herstart":
                return appString(R.string.demo_text_190, source);
            case "Windows bedienen":
                return appString(R.string.demo_text_182, source);
            case "Playlist beheren":
                return appString(R.string.demo_text_118, source);
            case "Ongebruikte audiokopieën verwijderen?":
                return appString(R.string.demo_text_98, source);
            case "Uitgang kiezen (stopt audio)":
                return appString(R.string.demo_text_162, source);
            case "Sluiten":
                return appString(R.string.demo_text_147, source);
            case "Ongeldig koppelbewijs":
                return appString(R.string.demo_text_101, source);
            case "Tik vervallen; probeer opnieuw":
                return appString(R.string.demo_text_158, source);
            case "Vul het lokale IPv4-adres van de pc in":
                return appString(R.string.demo_text_178, source);
            case "Playlist geopend":
                return appString(R.string.demo_text_119, source);
            case "Ongeldig koppelantwoord":
                return appString(R.string.demo_text_100, source);
            case "Verbinding maken…":
                return appString(R.string.demo_text_168, source);
            case "Activatie niet bereikbaar. Controleer je internetverbinding en probeer opnieuw. Je bestaande testperiode wordt niet opnieuw gestart.":
                return appString(R.string.demo_text_12, source);
            case "Bestanden laden…":
                return appString(R.string.demo_text_33, source);
            case "Ongeldig IPv4-adres":
                return appString(R.string.demo_text_99, source);
            case "Mirenia.nl website":
                return appString(R.string.demo_text_76, source);
            // "Play", "Pause" and "Stop" have their own cases. Lower-case "stop" further down maps
            // to a different resource, because labels differ only by case.
            case "Play":
                return appString(R.string.demo_text_117, source);
            case "Stop":
                return appString(R.string.demo_text_150, source);
            case "leeg":
                return appString(R.string.demo_text_191, source);
            // This is separate from "Stop" above. Passing either spelling gives its own resource,
            // never the other's.
            case "stop":
                return appString(R.string.demo_text_192, source);
            case "Terug naar speler":
                return appString(R.string.managed_demo_2, source);
            // A long sentence that mixes letters and hyphens must still match in full.
            case "Profiel hersteld met lege bank; origineel bewaard als library-recovery-bestand":
                return appString(R.string.demo_text_132, source);
            case "Pause":
                return appString(R.string.demo_text_116, source);
            case "Poort":
                return appString(R.string.demo_text_128, source);
            case "READY":
                return appString(R.string.demo_text_136, source);
            case "Terug":
                return appString(R.string.demo_text_152, source);
            case "Actieve playlist vervangen?":
                return appString(R.string.demo_text_10, source);
            case "Cart leegmaken":
                return appString(R.string.demo_text_35, source);
            case "Profiel groter dan 8 MB":
                return appString(R.string.demo_text_131, source);
            case "Windows: klik Android en schakel de koppeling in. Gebruik hetzelfde lokale netwerk.":
                return appString(R.string.demo_text_185, source);
            case "Opschonen niet beschikbaar; bestanden blijven behouden":
                return appString(R.string.demo_text_108, source);
            case "PLAYING":
                return appString(R.string.demo_text_115, source);
            case "Demo-informatie":
                return appString(R.string.managed_demo_0, source);
            case "Tik om te laden":
                return appString(R.string.demo_text_154, source);
            // This and "Vul de 6 cijfers van Windows in" below differ by one word and map to
            // different resources. Neither one matches the other.
            case "Vul de 6 cijfers uit Windows in":
                return appString(R.string.demo_text_176, source);
            case "Nieuwe demoversies ontvang je rechtstreeks van Mirenia.nl. Een update verlengt de testperiode niet.":
                return appString(R.string.demo_text_95, source);
            case "Playlist leegmaken":
                return appString(R.string.demo_text_120, source);
            case "Ongeldige audioverwijzing":
                return appString(R.string.demo_text_104, source);
            case "Opslaan":
                return appString(R.string.demo_text_111, source);
            // This fragment starts with a space and ends with two newlines. It resolves only when
            // the caller passes exactly this piece, not the number that comes before it.
            case " MB.\nAlleen ongebruikte imports van na deze beveiligingsupdate. Audio in banken, actieve of geëxporteerde playlists en oudere imports blijft bewaard. Originelen worden nooit gewist.\n\n":
                return appString(R.string.demo_text_1, source);
            case "Activatie controleren…":
                return appString(R.string.demo_text_11, source);
            case "Verwijderen":
                return appString(R.string.demo_text_171, source);
            case "Serverantwoord: ":
                return appString(R.string.demo_text_143, source);
            case "Volledige versie in Google Play":
                return appString(R.string.demo_text_173, source);
            case "Opschoonregister te groot":
                return appString(R.string.demo_text_109, source);
            case "TLS niet beschikbaar":
                return appString(R.string.demo_text_151, source);
            case "Toevoegen aan playlist":
                return appString(R.string.demo_text_159, source);
            case "Playlist opslaan mislukt":
                return appString(R.string.demo_text_126, source);
            case "audiobestand":
                return appString(R.string.demo_text_187, source);
            case "Tweede klik: ":
                return appString(R.string.demo_text_161, source);
            // This longer form is a separate key from the shorter "Vul de 6 cijfers" sentences.
            // Each is matched on its own.
            case "Vul de 6 cijfers in. De code is 2 minuten geldig. Bestaande koppelingen blijven bewaard.":
                return appString(R.string.demo_text_175, source);
            case "Alleen een lokaal privéadres is toegestaan":
                return appString(R.string.demo_text_14, source);
            case "Playlist te groot":
                return appString(R.string.demo_text_127, source);
            case "Sluit het dialoogvenster op Windows":
                return appString(R.string.demo_text_146, source);
            case "Windows-identiteit niet bevestigd":
                return appString(R.string.demo_text_184, source);
            case "WINDOWS BEDIENEN · AUDIO OP DE PC":
                return appString(R.string.demo_text_179, source);
            case "Opschoonregister vol; bestand blijft beschermd":
                return appString(R.string.demo_text_110, source);
            case "Opslaan mislukt: ":
                return appString(R.string.demo_text_112, source);
            case "Ongeldig opschoonregister":
                return appString(R.string.demo_text_102, source);
            case "Opschonen gestopt; resterende bestanden behouden":
                return appString(R.string.demo_text_107, source);
            case "Vul de 6 cijfers van Windows in":
                return appString(R.string.demo_text_177, source);
            // This multi-paragraph text is one key. Every paragraph break, bullet-free line and
            // period must match for the resource to be used.
            case "Tik op een lege cart of + Audio om WAV/MP3-bestanden te importeren. Houd een cart of bank vast voor opties.\n\nDe + op een cart voegt direct toe aan de playlist zonder afspelen. Selecteer een playlistregel en tik Play. Houd een regel vast om te verslepen.\n\nAuto Play aan: automatisch door. Uit: volgende item klaarzetten. STOP ALL stopt alle audio.\n\nDe app bewaart banken, audio en actieve playlist lokaal. Geëxporteerde playlists bevatten alleen verwijzingen naar deze appbibliotheek; geen audio. Verwijderen van de app wist de bibliotheek. Bewaar daarom ook je originele bestanden.\n\nVolume van Android en MASTER werken samen. Gebruik bij livewerk bij voorkeur een bedrade of USB-audio-uitgang.\n\nProppFrexx en MIDI maken geen deel uit van deze Android-versie.":
                return appString(R.string.demo_text_157, source);
            case "Resterende bestanden: totale importlimiet bereikt":
                return appString(R.string.demo_text_137, source);
            // The port range written here is only text inside the key. This method does no range
            // check.
            case "Poort moet tussen 1024 en 65535 liggen":
                return appString(R.string.demo_text_129, source);
            case "Profiel onleesbaar; automatisch opslaan geblokkeerd om gegevens te behouden":
                return appString(R.string.demo_text_133, source);
            case "Selectie verwijderen":
                return appString(R.string.demo_text_140, source);
            // The trailing space makes this a prefix-only key, and it maps to a managed_demo
            // resource.
            case "Tabletreferentie: ":
                return appString(R.string.managed_demo_1, source);
            case "Selectie wissen":
                return appString(R.string.demo_text_141, source);
            case "Welkom bij Jingle Player":
                return appString(R.string.demo_text_181, source);
            case "Playlist opgeslagen":
                return appString(R.string.demo_text_124, source);
            case "Playlist openen":
                return appString(R.string.demo_text_122, source);
            // The combined label has its own resource. It is not built from the separate "Uitgang:
            // " and "Android standaard" cases.
            case "Uitgang: Android standaard":
                return appString(R.string.demo_text_164, source);
            case "Servercertificaat ontbreekt":
                return appString(R.string.demo_text_144, source);
            case "Snel aan de slag":
                return appString(R.string.demo_text_148, source);
            // The example address is part of the literal text. It is compared as characters and
            // never parsed.
            case "PC-adres, bijvoorbeeld 192.168.1.20":
                return appString(R.string.demo_text_114, source);
            // Anything without an exact label, including an empty string, comes back unchanged.
            // Unknown text is shown in Dutch rather than replaced or dropped.
            default:
                return source;
        }
    }

    /**
     * Looks up a resource through the static application instance, or returns the given fallback
     * when that instance is null. Every case in resolve passes its own source as the fallback, so
     * an unset instance makes resolve return its input.
     */
    private static String appString(int resId, String fallback) {
        // The instance field is read twice in this expression, once for the null check and once
        // for the call.
        return DemoApplication.instance != null ? DemoApplication.instance.getString(resId) : fallback;
    }
}
