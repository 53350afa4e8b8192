/*
 * Translates the app's English interface strings into Estonian when a stored preference asks for
 * it, and otherwise leaves them in English. A table built once at class load maps exact English
 * sentences to Estonian. text looks a string up in that table and, on a miss, tries a chain of
 * prefix, suffix and pattern rules for messages built at run time, calling itself on their
 * variable parts. translate walks a view tree and passes each TextView's text and hint, and every
 * view's content description, through text. The language flag is read again on every lookup, so
 * toggle takes effect on the next call of text or translate.
 */
package eu.jaldeza.security.sensor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated. The table is written only during class initialization and is only read afterwards.
 */
public final class ValveLanguage {
    /**
     * Keys are the exact English strings shown in the interface, including punctuation, the
     * single-character ellipsis, middle dots and doubled spaces. A key that differs by one
     * character, such as trailing whitespace, misses the exact lookup in text and falls through to
     * the pattern rules.
     */
    private static final Map<String, String> ET = new HashMap<>();
    static {
        // The static block runs once, when the class is first used, before any call to text can
        // read the table. Because add is a plain put, a second entry with the same English key
        // replaces the first translation without any warning.
        add("Mute flashing", "Vaigista vilkumine");
        add("Protection on", "Kaitse sees");
        add("Protection off", "Kaitse väljas");
        add("No movement or sound alerts are sent", "Liikumise ja heli häireid ei saadeta");
        add("Detection pauses while the camera is in use", "Otsevaate ajaks tuvastamine peatub");
        add("Camera or microphone permission is missing", "Kaamera või mikrofoni luba puudub");
        add("Monitoring is not running · restarting", "Jälgimine ei tööta · taaskäivitan");
        add("Microphone is not ready", "Mikrofon pole valmis");
        add("Camera is not ready", "Kaamera pole valmis");
        add("Connecting to Valve…", "Ühendan Valvega…");
        add("Alerts are saved and sent when connected", "Häired salvestatakse ja saadetakse ühenduse tekkimisel");
        add("No connection to Valve", "Valvega pole ühendust");
        add("Learning what is normal here", "Õpib, mis siin on tavaline");
        add("Watching and connected to Valve", "Valvab ja on Valvega ühenduses");
        // Several entries share a line here and further down; each add call is independent, so the
        // grouping has no effect on lookup.
        add("Status", "Olek"); add("Protection", "Kaitse"); add("Some permissions are missing", "Mõned load puuduvad");
        add("Allow", "Luba"); add("Help and guide", "Abi ja juhend"); add("Hold 1 second to alert the owners", "Hoia 1 sekund, et saata häire omanikele");
        add("Turn protection off?", "Kas lülitada kaitse välja?");
        add("No movement or sound alerts will be sent until protection is turned on again.", "Liikumise ja heli häireid ei saadeta enne, kui kaitse uuesti sisse lülitatakse.");
        add("Turn off", "Lülita välja"); add("Allow what Andur needs", "Luba Andurile vajalik");
        add("Tap Allow all. Android asks each one with a single tap. Nothing needs to be found in settings.", "Puuduta „Luba kõik“. Android küsib iga loa ühe puudutusega. Seadetest ei pea midagi otsima.");
        add("All allowed", "Kõik lubatud"); add("Tap Allow to let Andur run without battery limits", "Puuduta „Luba“, et Andur saaks töötada akupiiranguteta");
        add("Android has stopped asking for this permission. To allow it, use:", "Android seda luba enam ei küsi. Loa saad anda siit:");
        add("Allow all", "Luba kõik"); add("Continue without the rest", "Jätka ilma ülejäänuteta"); add("Done", "Valmis");
        add("Everything Andur needs is allowed", "Kõik Andurile vajalik on lubatud"); add("Permissions", "Load");
        add("Android will not ask again. On the next screen, switch:", "Android enam ei küsi. Järgmisel ekraanil lülita sisse:");
        add("Open", "Ava"); add("Sees movement and takes alarm photos", "Näeb liikumist ja teeb häirefotosid");
        add("Permissions → Camera → Allow", "Load → Kaamera → Luba"); add("Hears unusual sounds", "Kuuleb ebatavalisi helisid");
        add("Permissions → Microphone → Allow", "Load → Mikrofon → Luba"); add("Shows that protection is on", "Näitab, et kaitse on sees");
        add("Notifications → Allow", "Märguanded → Luba"); add("Nearby devices", "Läheduses olevad seadmed");
        add("Bluetooth alerts and the emergency button", "Bluetoothi häired ja hädaabinupp");
        add("Permissions → Nearby devices → Allow", "Load → Läheduses olevad seadmed → Luba");
        add("Precise location", "Täpne asukoht"); add("Adds GPS position to emergency alarms", "Lisab hädaabiteatele GPS-asukoha");
        add("GPS on emergency alarms and Bluetooth alerts", "GPS hädaabiteadetes ja Bluetoothi häired");
        add("Permissions → Location → Allow only while using the app · Use precise location", "Load → Asukoht → Luba ainult rakenduse kasutamise ajal · Kasuta täpset asukohta");
        add("No battery limits", "Akupiiranguteta töö"); add("Keeps Andur running when the screen is off", "Andur töötab ka kustunud ekraaniga");
        add("How Andur works, the emergency button and permissions", "Kuidas Andur töötab, hädaabinupp ja load");
        add("Add emergency button", "Lisa hädaabinupp"); add("Pair a Bluetooth emergency button with this Andur", "Seo Bluetoothi hädaabinupp selle Anduriga");
        add("Bluetooth emergency buttons are not available yet.", "Bluetoothi hädaabinupud pole veel saadaval."); add("Precise location allowed", "Täpne asukoht lubatud");
        add("Allow precise location so alarms carry GPS", "Luba täpne asukoht, et häired sisaldaksid GPS-i");
        add("Bluetooth alerts stay off until Nearby devices is allowed.", "Bluetoothi häired jäävad välja, kuni läheduses olevad seadmed on lubatud.");
        add("Emergency alert sent", "Hädaabiteade saadetud"); add("Not sent yet", "Pole veel saadetud"); add("Andur keeps retrying. Hold the button again to resend.", "Andur proovib edasi. Uuesti saatmiseks hoia nuppu uuesti.");
        add("Everything Andur needs", "Kõik vajalik"); add("Mute sound", "Vaigista heli"); add("Stop alarm on this phone", "Peata häire selles telefonis"); add("ALERTS", "HÄIRED"); add("GPS on alerts", "GPS-asukoht häiretes"); add("Precise background location allowed", "Täpne asukoht taustal lubatud"); add("Allow precise location all the time for alerts while Andur is on watch", "Häirete asukoha lisamiseks luba Anduril alati kasutada täpset asukohta"); add("Nearby Bluetooth alerts", "Lähedal olevate Bluetooth-seadmete häired"); add("Android permission required", "Vajalik on Androidi luba"); add("Learn nearby devices before sending alerts", "Enne häirete saatmist õpi tundma lähedal olevaid seadmeid"); add("Bluetooth allowlist", "Lubatud Bluetooth-seadmed"); add("Bluetooth devices nearby", "Lähedal olevad Bluetooth-seadmed"); add("Close", "Sulge"); add("New phones, watches and earphones while on watch", "Uued telefonid, kellad ja kõrvaklapid valves olles"); add("Ignore specific Bluetooth addresses", "Eira kindlaid Bluetooth-aadresse"); add("Enter one Bluetooth address per line. Paired devices are ignored automatically.", "Sisesta igale reale üks Bluetooth-aadress. Seotud seadmeid eiratakse automaatselt."); add("Use Bluetooth addresses in AA:BB:CC:DD:EE:FF format.", "Kasuta Bluetooth-aadresse kujul AA:BB:CC:DD:EE:FF."); add("Bluetooth permission required", "Vajalik on Bluetoothi luba"); add("Check Andur’s permissions in Android settings to allow Bluetooth scanning while on watch.", "Bluetoothi skannimise lubamiseks valve ajal kontrolli Androidi seadetes Anduri õigusi."); add("Android settings", "Androidi seaded"); add("After granting location, turn on Bluetooth alerts again.", "Pärast asukoha lubamist lülita Bluetoothi häired uuesti sisse."); add("Bluetooth alert could not be queued", "Bluetoothi häiret ei saanud saatmiseks salvestada");
        add("Phone warm · recognition rate reduced", "Telefon on soe · tuvastamise sagedust vähendati");
        add("Phone hot · detection rate reduced", "Telefon on kuum · tuvastamise sagedust vähendati");
        add("Cooling phone · monitoring temporarily stopped", "Telefon jahtub · jälgimine on ajutiselt peatatud");
        add("Keep the phone cool and out of direct sunlight.", "Hoia telefon jahedas ja eemal otsesest päikesevalgusest.");
        add("Camera permission is needed for movement detection.", "Liikumise tuvastamiseks on vaja kaamera luba.");
        add("Microphone unavailable · camera monitoring remains active", "Mikrofon pole saadaval · kaameraga jälgimine jätkub");
        add("Monitoring is starting", "Jälgimine käivitub"); add("Check camera and microphone readiness", "Kontrolli kaamera ja mikrofoni valmisolekut");
        add("Activate Andur", "Aktiveeri Andur"); add("Activation key", "Aktiveerimiskood");
        add("Enter the activation key purchased at valvehq.eu. One key can be moved to another phone after unregistering.", "Sisesta alarmhub.example-st ostetud aktiveerimiskood. Pärast selle telefoni registreeringu eemaldamist saad sama koodi teises telefonis kasutada.");
        add("Buy activation · €1", "Osta aktiveerimine · €1"); add("Secure checkout · one payment · no subscription", "Turvaline makse · üks makse · püsitasuta");
        add("Private by design", "Privaatsus on sisse ehitatud"); add("Most audio analysis happens on this phone. After an unusual sound, a short encrypted audio sample may be sent for classification and is not saved.", "Suurem osa helianalüüsist toimub selles telefonis. Ebatavalise heli järel võidakse klassifitseerimiseks saata lühike krüpteeritud helinäidis, mida ei salvestata.");
        add("Enter your activation key", "Sisesta aktiveerimiskood"); add("Activating…", "Aktiveerimine…"); add("Enter a valid Andur activation key", "Sisesta kehtiv Anduri aktiveerimiskood");
        add("Andur Sensor", "Andur"); add("My property", "Minu kodu");
        add("The server did not return a license identity", "Server ei tagastanud aktiveerimise tunnust"); add("Andur activated on this phone", "Andur aktiveeriti selles telefonis");
        add("Activation failed", "Aktiveerimine ebaõnnestus"); add("Andur is not activated on this phone", "Andur pole selles telefonis aktiveeritud");
        add("Phone unregistered. The key can now be used on another phone.", "Telefoni registreering eemaldati. Koodi saab nüüd kasutada teises telefonis.");
        add("Could not unregister this phone", "Telefoni registreeringut ei saanud eemaldada"); add("Connect to Valve", "Ühenda Valve’iga");
        add("Pair this phone with the Valve app that will receive alarms and control this Andur.", "Seo see telefon Valve rakendusega, mis võtab vastu häireid ja juhib seda Andurit.");
        add("Activation key accepted", "Aktiveerimiskood kinnitatud"); add("Scan pairing QR", "Skanni sidumise QR-kood"); add("Enter pairing code", "Sisesta sidumiskood");
        add("Pair", "Seo"); add("Pairing with Valve…", "Valve’iga sidumine…");
        add("Testing on one phone", "Testimine ühes telefonis");
        add("Copy the pairing code from Valve, return to Andur, then choose Enter pairing code.", "Kopeeri sidumiskood Valve rakendusest, naase Andurisse ja vali „Sisesta sidumiskood“.");
        add("Paste the pairing code from Valve", "Kleebi Valve sidumiskood"); add("Copy the code in Valve and paste it here.", "Kopeeri kood Valve rakendusest ja kleebi see siia.");
        add("Pairing code is incomplete", "Sidumiskood on puudulik"); add("Activate Andur before pairing it with Valve", "Aktiveeri Andur enne Valve’iga sidumist");
        add("The server did not return a sensor credential", "Server ei tagastanud Anduri ühendustunnust"); add("Sensor paired", "Andur on seotud");
        add("Pairing failed", "Sidumine ebaõnnestus"); add("Scan the QR code shown in the Valve owner app", "Skanni Valve rakenduses kuvatav QR-kood");
        add("Choose the camera", "Vali kaamera");
        add("Select the camera Andur should use for movement checks and event photos.", "Vali kaamera, mida Andur kasutab liikumise kontrollimiseks ja sündmuse fotode tegemiseks.");
        add("Back camera", "Tagakaamera"); add("Front camera", "Esikaamera");
        add("Best for watching a room", "Sobib kõige paremini ruumi jälgimiseks");
        add("Useful when the screen faces the area", "Sobib, kui ekraan on jälgitava ala poole");
        add("Andur uses periodic frames to detect movement. Continuous video is not uploaded.", "Andur tuvastab liikumist perioodiliste kaadrite abil. Pidevat videot ei laadita üles.");
        add("Continue", "Jätka");
        add("Back", "Tagasi");
        // The arrow and the two spaces make this a different key from "Back", so a label written
        // with the arrow needs its own entry. The translation keeps the same arrow prefix.
        add("‹  Back", "‹  Tagasi");
        add("Describe this location", "Kirjelda asukohta");
        add("This helps Andur learn normal sound levels and reduces false alarms.", "See aitab Anduril õppida tavapärast helitaset ja vähendada valehäireid.");
        add("Indoor", "Siseruumis"); add("Outdoor sheltered", "Õues varju all"); add("Outdoor exposed", "Õues ilmastiku käes"); add("Custom", "Kohandatud");
        add("Home, office or enclosed room", "Kodu, kontor või suletud ruum");
        add("Covered porch or protected entrance", "Katusega veranda või varjatud sissepääs");
        add("Open area exposed to weather", "Ilmastikule avatud ala");
        add("Use the current custom profile", "Kasuta praegust kohandatud profiili");
        add("Ready to protect Home", "Valmis kodu kaitsma");
        add("Allow access, keep this phone plugged in, and leave it facing the area you want to protect.", "Luba vajalik juurdepääs, hoia telefon vooluvõrgus ja suuna see kaitstava ala poole.");
        add("CAMERA PLACEMENT", "KAAMERA ASUKOHT"); add("Camera placement", "Kaamera asukoht");
        add("Inside a room", "Toas");
        add("Behind a window", "Akna taga");
        add("Normal focus for a room or open view", "Tavaline teravustamine ruumis või avatud vaates");
        add("Locks distant focus and 1× to avoid glass reflections", "Lukustab kaugfookuse ja 1× vaate, et vältida klaasi peegeldusi");
        add("Microphone", "Mikrofon"); add("Camera", "Kaamera"); add("Notifications", "Teavitused"); add("Ready", "Valmis");
        add("Required for sound detection", "Vajalik heli tuvastamiseks");
        add("Used for movement checks and event photos", "Kasutatakse liikumise kontrollimiseks ja sündmuse fotodeks");
        add("Shows that protection is active", "Näitab, et kaitse töötab"); add("What happens next", "Mis juhtub järgmisena");
        add("Andur starts with safe automatic settings and learns what is normal here. You do not need to tune it.", "Andur käivitub turvaliste automaatseadetega ja õpib siinset tavapärast keskkonda. Sul pole vaja seda häälestada.");
        add("Start protecting", "Alusta kaitsmist"); add("Microphone permission is needed to monitor this location.", "Selle asukoha jälgimiseks on vaja mikrofoni luba.");
        add("System working", "Süsteem töötab");
        add("Learning", "Õpib");
        add("Needs attention", "Vajab tähelepanu");
        add("Pause protection", "Peata kaitse");
        add("Resume protection", "Jätka kaitset");
        add("Pause protection?", "Kas peatada kaitse?");
        add("No movement or sound alerts will be sent until protection is started again.", "Liikumis- ega helihäireid ei saadeta enne, kui kaitse uuesti käivitatakse.");
        add("Protection is paused", "Kaitse on peatatud");
        add("Tap Resume protection below", "Puuduta all nuppu „Jätka kaitset“");
        add("Andur is learning what is normal here", "Andur õpib selle koha tavapärast keskkonda");
        add("Protection starts automatically when learning finishes", "Kaitse käivitub pärast õppimise lõppu automaatselt");
        add("Andur is watching Home", "Andur jälgib kodu");
        add("Keep this phone plugged in. Andur recovers its connection and monitoring automatically.", "Hoia see telefon vooluvõrgus. Andur taastab ühenduse ja jälgimise automaatselt.");
        add("Connected to Valve", "Valve’iga ühendatud");
        // The leading bullet and the two spaces are part of the key, so this entry and the plain
        // connected label above are looked up separately.
        add("●  Connected to Valve", "●  Valve’iga ühendatud");
        add("Motion detection on", "Liikumise tuvastamine on sees");
        add("Motion detection off", "Liikumise tuvastamine on väljas");
        add("Power", "Toide"); add("Last check", "Viimane kontroll"); add("Now", "Praegu"); add("Connected", "Ühendatud");
        add("Not charging", "Ei lae"); add("Permission needed", "Luba on vajalik"); add("Over 1 hour", "Üle tunni tagasi");
        add("Arm Andur", "Pane Andur valvele");
        add("Disarm", "Võta valvest maha");
        add("Hold for 1 second", "Hoia all 1 sekund");
        add("Emergency, hold for one second", "Hädaabi, hoia all ühe sekundi");
        add("EMERGENCY BUTTON", "HÄDANUPP");
        add("Disconnected", "Ühendus puudub"); add("Scanning", "Otsin seadet"); add("Pairing", "Seon seadet");
        add("Pending", "Ootel"); add("Retry", "Proovi uuesti"); add("Delivered", "Edastatud");
        add("Exhausted", "Saatmine ebaõnnestus"); add("Provisioning required", "Vajalik on seadme ettevalmistus");
        add("Remove", "Eemalda"); add("Remove panic button?", "Kas eemaldada häirenupp?");
        add("Remove this button? Alerts from it will stop.", "Nupu eemaldamisel selle häireid enam ei saadeta.");
        add("Confirm remove", "Kinnita eemaldamine");
        add("Panic button setup is not available yet.", "Häirenupu seadistamine pole veel saadaval.");
        add("No pending panic-button events.", "Häirenupu sündmusi pole ootel.");
        // Entries whose translation equals the key, like this one and the two language names
        // further down, make the exact lookup return the string unchanged before any pattern rule
        // is tried.
        add("OK", "OK");
        add("Holding, keep holding", "Hoian, ära vabasta");
        add("Sending", "Saadan");
        add("EMERGENCY", "HÄDAABI");
        add("Sent", "Saadetud");
        add("To the owners' phones", "Omanike telefonidesse");
        add("This was a mistake", "See oli eksitus");
        add("Owner acknowledged", "Omanik kinnitas häiret");
        // The placeholder is part of the key, so the lookup matches only the template before a
        // name is substituted; a string with the name already filled in finds no entry. The
        // Estonian value keeps the same placeholder, so substitution can happen after translation.
        add("Alert seen by {name}", "Häiret nägi {name}");
        add("Valve does not notify 112 or a security company", "Valvur ei teavita 112-te ega turvafirmat");
        add("Not sent", "Ei saadetud");
        add("Retrying", "Proovin uuesti");
        add("No connection · will send when the network returns", "Ühendus puudub · saadan, kui võrk tuleb");
        add("Retry now", "Proovi kohe");
        add("Cancel the alert to the owners?", "Tühistada teade omanikele?");
        add("Cancel the alert", "Tühista teade");
        add("Emergency cancelled on Andur · Bedroom", "Hädaabi tühistati Anduris · Magamistuba");
        // The same rule holds for the time placeholder: only the unfilled template finds this
        // entry.
        add("Last emergency · {time}", "Viimane hädaabi · {time}");
        add("View detection settings", "Vaata tuvastusseadeid");
        add("Continuous audio and video are not uploaded. A short triggered audio sample may be classified by Valve and is not saved; enabled evidence is sent.", "Pidevat heli ega videot ei laadita üles. Lühike häirega seotud helinäidis võidakse Valves klassifitseerida, kuid seda ei salvestata; lubatud tõendid saadetakse.");
        add("Settings", "Seaded");
        add("Most settings are automatic.", "Enamik seadeid on automaatsed.");
        add("Detection settings", "Tuvastusseaded");
        add("DETECTION", "TUVASTAMINE");
        add("DEVICE", "SEADE");
        add("HELP", "ABI");
        add("Sound sensitivity", "Helitundlikkus");
        add("Low", "Madal");
        add("Balanced", "Tasakaalus");
        add("High", "Kõrge");
        add("Motion detection", "Liikumise tuvastamine");
        add("Check periodic camera frames", "Kontrolli perioodilisi kaamerakaadreid");
        add("Motion area", "Liikumisala");
        add("Whole view", "Kogu vaade");
        add("Centre", "Keskosa");
        add("Left side", "Vasak pool");
        add("Right side", "Parem pool");
        add("Event photos", "Sündmuse fotod");
        add("Evidence photos", "Tõendusfotod");
        add("Attach a photo when activity is detected", "Lisa tuvastatud tegevusele foto");
        add("Similar alert cooldown", "Sarnaste häirete paus");
        // These fixed durations are also covered by the number patterns in text, which give the
        // same wording for any count, for example "45 seconds" becomes "45 sekundit".
        add("30 seconds", "30 sekundit");
        add("1 minute", "1 minut");
        add("2 minutes", "2 minutit");
        add("5 minutes", "5 minutit");
        add("Environment", "Keskkond");
        add("Send test alarm", "Saada proovihäire");
        add("Confirm this Andur reaches Valve", "Kontrolli, et selle Anduri häire jõuab Valvesse");
        add("Check for updates", "Kontrolli uuendusi");
        add("Install the newest Andur version", "Paigalda Anduri uusim versioon");
        add("Unregister this phone", "Eemalda telefoni registreering");
        add("Free the activation key for another phone", "Vabasta aktiveerimiskood teise telefoni jaoks");
        add("Save changes", "Salvesta muudatused");
        add("Save", "Salvesta");
        add("Saved", "Salvestatud");
        add("Detection settings saved", "Tuvastusseaded salvestati");
        add("Similar alerts are grouped for five minutes.", "Sarnased häired rühmitatakse viieks minutiks.");
        add("Settings can only be changed while this Andur is disarmed.", "Seadeid saab muuta ainult siis, kui Andur on valvest maas.");
        add("Language", "Keel");
        add("Eesti", "Eesti");
        add("English", "English");
        add("Test Valve alert", "Testi Valve häiret");
        add("Confirm the everyday phone receives alerts", "Kontrolli, et igapäevatelefon saab häired kätte");
        add("Update Andur", "Uuenda Andurit");
        add("Install the newest available version", "Paigalda uusim saadaolev versioon");
        add("LOCAL EVIDENCE", "KOHALIKUD TÕENDID");
        add("Export evidence", "Ekspordi tõendid");
        add("Saved privately on this Andur until the app is removed or its data is cleared.", "Salvestatakse privaatselt sellesse Andurisse, kuni rakendus eemaldatakse või selle andmed kustutatakse.");
        add("Preparing evidence export…", "Valmistan tõendite eksporti…");
        add("Evidence exported", "Tõendid eksporditud");
        add("Evidence export failed", "Tõendite eksport ebaõnnestus");
        add("Export destination is unavailable", "Ekspordi sihtkoht pole saadaval");
        add("Move or remove Andur", "Teisalda või eemalda Andur");
        add("Use this phone somewhere else", "Kasuta seda telefoni teises kohas");
        add("Cancel", "Tühista");
        add("Move your Andur key?", "Kas teisaldada Anduri kood?");
        add("This phone will stop monitoring and disconnect from Valve. The same key can then be activated on another phone.", "See telefon lõpetab jälgimise ja katkestab ühenduse Valve’iga. Sama koodi saab seejärel aktiveerida teises telefonis.");
        add("Unregister", "Eemalda registreering");
        add("Sending test alarm…", "Proovihäire saatmine…");
        add("Pair Andur with Valve first", "Seo Andur esmalt Valve’iga");
        add("Manual test alarm from Andur", "Anduri käsitsi saadetud proovihäire");
        add("Test alarm delivered through valvehq.eu", "Proovihäire edastati alarmhub.example kaudu");
        add("Test alarm failed", "Proovihäire ebaõnnestus");
        add("Test alarm not sent: Andur is not on watch, so owners were not notified.", "Proovihäiret ei saadetud: Andur ei ole valvele pandud, seega omanikele ei teavitatud.");
        add("Test alarm not sent: a similar alert was sent moments ago.", "Proovihäiret ei saadetud: sarnane häire saadeti hiljuti.");
        add("An update check is already running.", "Uuenduste kontroll juba töötab.");
        add("Permission granted. Complete the Android install prompt.", "Luba on antud. Lõpeta paigaldamine Androidi aknas.");
        add("Using the verified update already downloaded.", "Kasutan juba alla laaditud ja kontrollitud uuendust.");
        add("Update downloaded. Complete the Android install prompt.", "Uuendus on alla laaditud. Lõpeta paigaldamine Androidi aknas.");
        add("Allow installs from this app. The installer will continue automatically when you return.", "Luba sellest rakendusest paigaldamine. Tagasi tulles jätkub paigaldamine automaatselt.");
        add("No downloaded update is waiting", "Ükski allalaaditud uuendus ei oota paigaldamist");
        add("Andur is active", "Andur töötab"); add("Active protection", "Aktiivne kaitse"); add("Sensor attention", "Andur vajab tähelepanu"); add("Resume Valve protection", "Jätka Valve kaitset");
        add("Tap to resume sound monitoring after restart.", "Puuduta, et jätkata pärast taaskäivitust heli jälgimist.");
        add("Starting protection…", "Kaitse käivitamine…");
        add("Camera has not started", "Kaamera pole käivitunud");
        add("Camera permission or hardware unavailable", "Kaamera luba või riistvara pole saadaval");
        add("Camera active · distant focus locked at 1×", "Kaamera töötab · kaugfookus on lukustatud 1× vaatele");
        add("Camera monitoring active", "Kaamera jälgimine töötab"); add("Camera could not start", "Kaamerat ei saanud käivitada");
        add("Camera analysis failed", "Kaamera analüüs ebaõnnestus"); add("Camera stream is not ready", "Kaameravoog pole valmis");
        add("Camera frame could not be decoded", "Kaamerakaadrit ei saanud töödelda"); add("Object recognition has not started", "Objektituvastus pole käivitunud");
        add("Object recognition active", "Objektituvastus töötab"); add("Microphone permission was removed", "Mikrofoni luba eemaldati");
        add("Microphone could not be initialized", "Mikrofoni ei saanud käivitada"); add("Dog-bark audio could not be loaded", "Koera haukumise heli ei saanud laadida");
        add("Evidence directory is unavailable", "Tõendite kaust pole saadaval"); add("Evidence frame could not be encoded", "Tõendikaadrit ei saanud salvestada");
        add("Microphone unavailable · command connection active", "Mikrofon pole saadaval · käsuühendus töötab");
        add("Connected · Disarmed", "Ühendatud · valvest maas"); add("Connected · Disarmed remotely", "Ühendatud · eemalt valvest maha võetud");
        add("Pair this sensor before arming", "Seo Andur enne valvele panemist"); add("Microphone permission required", "Vajalik on mikrofoni luba");
        add("Armed · Camera placement updated", "Valves · kaamera asukoht uuendatud"); add("Learning this location", "Asukoha õppimine");
        add("Armed · Listening", "Valves · kuulab"); add("Similar sound ignored · cooldown active", "Sarnast heli eirati · paus on aktiivne");
        add("Monitoring active", "Jälgimine töötab"); add("Environmental learning restarted", "Keskkonna õppimine käivitati uuesti");
        add("Monitoring restarted", "Jälgimine taaskäivitati"); add("Sensor is disarmed", "Andur on valvest maas");
        add("Sensor disarmed; command connection remains active", "Andur võeti valvest maha; käsuühendus töötab edasi");
        add("Response audio stopped", "Vastuse heli peatati"); add("Live view is not active", "Otsevaade ei tööta");
        add("Camera switched", "Kaamera vahetati"); add("Unsupported command", "Toetamata käsk");
        add("Choose a camera from the active Valve live view", "Vali kaamera avatud Valve otsevaates");
        add("Camera monitoring disabled", "Kaamera jälgimine on välja lülitatud");
        add("Similar motion ignored · cooldown active", "Sarnast liikumist eirati · paus on aktiivne");
        add("Armed · Motion analysis recovering", "Valves · liikumisanalüüs taastub");
        add("Motion detected · could not save evidence", "Liikumine tuvastati · tõendit ei saanud salvestada");
        add("Armed · Settings updated", "Valves · seaded uuendatud"); add("Connected · Settings updated", "Ühendatud · seaded uuendatud");
        add("Settings could not be applied", "Seadeid ei saanud rakendada");
        add("Warning siren sounding · stops in 30 seconds", "Hoiatussireen töötab · peatub 30 sekundi pärast");
        add("Siren sounding for up to 30 seconds", "Sireen töötab kuni 30 sekundit"); add("Siren could not start", "Sireeni ei saanud käivitada");
        add("Dog barking response · stops in 15 seconds", "Koera haukumine · peatub 15 sekundi pärast");
        add("Dog barking playing for 15 seconds", "Koera haukumine töötab 15 sekundit");
        add("Dog barking could not start", "Koera haukumist ei saanud käivitada");
        add("Playing owner quick reply…", "Omaniku kiirvastuse esitamine…");
        add("Quick reply failed", "Kiirvastus ebaõnnestus");
        add("Unknown quick reply", "Tundmatu kiirvastus");
        add("Text-to-speech is unavailable on Andur", "Kõnesüntees pole Anduris saadaval");
        add("Quick reply played", "Kiirvastus esitati");
        add("Quick reply could not be played", "Kiirvastust ei saanud esitada");
        add("Quick reply could not start", "Kiirvastust ei saanud käivitada");
        add("Camera is unavailable or busy", "Kaamera pole saadaval või on hõivatud");
        add("Valve requested a photo · capturing…", "Valve tellis foto · pildistamine…");
        // The recording sentences from here on are found in two ways. An exact lookup handles a
        // message that is only one of these sentences. The loop in text handles a sentence
        // embedded in a longer message, but it only considers keys that start with one of its
        // three prefixes.
        add("Camera capture failed", "Pildistamine ebaõnnestus"); add("Recording reached its maximum duration and was finalized.", "Salvestus jõudis maksimaalse kestuseni ja lõpetati.");
        add("Recording stopped because Andur is low on storage.", "Salvestamine peatati, sest Anduri salvestusruum hakkab otsa saama.");
        add("Recording stopped because Andur reached a severe thermal state.", "Salvestamine peatati, sest Andur kuumenes liigselt.");
        add("Recording stopped because the live camera session ended.", "Salvestamine peatati, sest otsekaamera seanss lõppes.");
        add("Recording stopped because Andur camera permission was revoked.", "Salvestamine peatati, sest Anduri kaameraluba tühistati.");
        add("Recording stopped because the camera source changed.", "Salvestamine peatati, sest kaamera allikas muutus.");
        add("Recording failed because the video encoder reported an error.", "Salvestamine ebaõnnestus videokodeerija vea tõttu.");
        // This key starts with "Recording evidence", which none of the loop's prefixes covers, so
        // text replaces it inside longer messages in a separate step.
        add("Recording evidence is saved on Andur; upload is pending.", "Videosalvestis on Anduris alles; üleslaadimine on ootel.");
        add("Photo captured · sending to Valve…", "Foto tehtud · Valvele saatmine…"); add("Requested photo delivered to Valve", "Tellitud foto edastati Valvele");
        add("Requested photo failed", "Tellitud foto ebaõnnestus"); add("Live session identity is missing", "Otsevaate ühendustunnus puudub");
        add("Camera and microphone permission are required", "Vajalikud on kaamera ja mikrofoni load"); add("Camera reserved for live view", "Kaamera on otsevaate kasutuses");
        add("Live video + two-way audio connected to Valve", "Otsevideo ja kahepoolne heli on Valve’iga ühendatud");
        add("Live video and two-way audio starting", "Otsevideo ja kahepoolne heli käivituvad"); add("Live view active", "Otsevaade töötab");
        add("Live video and two-way audio are connected to Valve", "Otsevideo ja kahepoolne heli on Valve’iga ühendatud");
        add("Camera and microphone are streaming", "Kaamera ja mikrofon edastavad pilti ja heli"); add("Valve requested live video · connecting…", "Valve tellis otsevideo · ühendamine…");
        add("Camera stopped while disarmed", "Kaamera peatati, sest Andur on valvest maas"); add("Delivered through valvehq.eu", "Edastatud alarmhub.example kaudu");
        add("Nothing pending", "Midagi pole ootel"); add("Could not reach valvehq.eu", "Serveriga alarmhub.example ei saanud ühendust");
        add("Evidence image could not be decoded", "Tõendipilti ei saanud töödelda"); add("Evidence image remains too large", "Tõendipilt on endiselt liiga suur");
        add("unknown error", "tundmatu viga");
        add("Learning the normal environment", "Tavapärase keskkonna õppimine");
        add("Likely wind or changing outdoor background", "Tõenäoliselt tuul või muutuv väliskeskkond");
        add("Within the learned environment", "Õpitud keskkonna piires");
        add("Checking whether the change persists", "Kontrollin, kas muutus püsib");
        add("Similar event is in cooldown", "Sarnase sündmuse paus on aktiivne");
        add("Possible voice detected", "Tuvastati võimalik hääl");
        add("Possible nearby vehicle sound", "Võimalik lähedal oleva sõiduki heli");
        add("Sudden impact-like sound", "Äkiline löögitaoline heli");
        add("Repeated impact-like sounds", "Korduvad löögitaolised helid");
        add("Possible alarm sound", "Võimalik häireheli");
        add("Possible door opening or closing", "Võimalik ukse avamine või sulgemine");
        add("Doorbell detected", "Tuvastati uksekell");
        add("Possible cupboard or drawer opening or closing", "Võimalik kapi või sahtli avamine või sulgemine");
        add("Knocking detected", "Tuvastati koputus");
        add("Possible glass breaking", "Võimalik klaasi purunemine");
        add("Unusual sound detected · identifying…", "Tuvastati ebatavaline heli · täpsustan…");
        add("Sharp high-frequency sound detected", "Tuvastati terav kõrgsageduslik heli");
        add("Sound differs significantly from this location's normal environment", "Heli erineb oluliselt selle koha tavapärasest keskkonnast");
        add("Likely environmental sound", "Tõenäoliselt keskkonnaheli");
        add("Likely rain or steady broadband background", "Tõenäoliselt vihm või ühtlane lairiba-taustaheli");
        add("Likely distant road traffic or machinery background", "Tõenäoliselt kauge liiklus või masinate taustaheli");
        add("Likely insect or steady high-frequency background", "Tõenäoliselt putukas või ühtlane kõrgsageduslik taustaheli");
        add("Camera view changed; learning the new view", "Kaameravaade muutus; õpin uut vaadet");
        add("Checking the changed part of the image", "Kontrollin pildi muutunud osa");
        add("Camera view matches the learned background", "Kaameravaade vastab õpitud taustale");
        add("Person detected in the changed area", "Muutunud alal tuvastati inimene");
        add("Vehicle detected in the changed area", "Muutunud alal tuvastati sõiduk");
        add("Animal detected in the changed area", "Muutunud alal tuvastati loom");
        add("Large unexpected change detected", "Tuvastati suur ootamatu muutus");
        add("Moving background ignored", "Liikuvat tausta eirati");
        add("Brief object near the lens ignored", "Lühiajalist objekti objektiivi lähedal eirati");
        add("Small brief movement ignored", "Väikest lühiajalist liikumist eirati");
        add("Waiting to confirm the changed area", "Ootan muutunud ala kinnitamist");
        add("Similar visual event ignored during cooldown", "Sarnast visuaalset sündmust eirati pausi ajal");
    }
    private ValveLanguage() {}
    /**
     * Stores one pair in the table; put overwrites any earlier translation stored under the same
     * key.
     */
    private static void add(String english, String estonian) { ET.put(english, estonian); }
    /**
     * Reads the language choice from a private preferences file. The default of false means
     * English is shown until toggle has run once. Every call reads the preference again, and text
     * calls this once per call, including each recursive call.
     */
    public static boolean estonian(Context context) {
        return context.getSharedPreferences("valve_language", Context.MODE_PRIVATE).getBoolean("et", false);
    }
    /**
     * Flips the stored flag by reading the current value and writing its negation, so two calls
     * return to the starting language. apply writes to disk in the background but updates the
     * in-memory preferences at once, so an estonian call right afterwards already sees the new
     * value. Text already set on views is not changed by this call.
     */
    public static void toggle(Context context) {
        context.getSharedPreferences("valve_language", Context.MODE_PRIVATE).edit()
            .putBoolean("et", !estonian(context)).apply();
    }
    /**
     * Returns the Estonian form of one English interface string, or the string itself when English
     * is selected or no rule applies. The order matters. The exact table lookup comes first, then
     * embedded recording sentences are replaced in place, then a chain of whole-string rules runs
     * in which the first match returns. Many rules translate a fixed prefix or suffix and call
     * text again on the variable part. Each recursive call gets a strictly shorter substring, so
     * the recursion ends.
     */
    public static String text(Context context, String english) {
        // Null becomes an empty string, so callers can pass the result straight to setText. A
        // blank string such as three spaces comes back unchanged. With Estonian off, the input is
        // returned as given without any lookup.
        if (english == null || english.isBlank() || !estonian(context)) return english == null ? "" : english;
        // An exact hit wins over every pattern rule. A composite status that has its own table
        // entry, such as the connected-and-disarmed one, uses that entry instead of being
        // assembled from its parts.
        String exact = ET.get(english);
        if (exact != null) return exact;
        // The replacements below edit this working copy, and the later rules test and slice it.
        // Those rules therefore see English prefixes and suffixes with only the embedded recording
        // sentences already turned into Estonian.
        String translated = english;
        // Replaces any recording-stop, recording-failure or maximum-duration sentence found inside
        // a longer message.
        // HashMap iteration order is not fixed, but these keys are distinct full sentences and
        // none contains another, so the result does not depend on the order.
        for (Map.Entry<String, String> entry : ET.entrySet()) {
            // Only keys with these three prefixes take part. No other table entry is ever
            // substituted inside a longer string, so a short key such as a single word is never
            // replaced within an unrelated message.
            if (entry.getKey().startsWith("Recording stopped because ")
                    || entry.getKey().startsWith("Recording failed because ")
                    || entry.getKey().startsWith("Recording reached its maximum ")) {
                // Example: "Live view failed · Recording stopped because the camera source
                // changed." has no exact entry. Here the embedded sentence becomes Estonian, and
                // later the live-view prefix rule still matches the untouched English prefix.
                if (translated.contains(entry.getKey())) {
                    translated = translated.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        // The value is read from the table rather than written out again, so editing the table
        // entry also changes this replacement.
        if (translated.contains("Recording evidence is saved on Andur; upload is pending.")) {
            translated = translated.replace(
                    "Recording evidence is saved on Andur; upload is pending.",
                    ET.get("Recording evidence is saved on Andur; upload is pending."));
        }
        // The number patterns use matches, so they test the whole string. "5 min ago" becomes "5
        // min tagasi", while "about 5 min ago" matches none of them. The count is the text before
        // the first space and is copied unchanged.
        if (translated.matches("\\d+ min ago")) return translated.substring(0, translated.indexOf(' ')) + " min tagasi";
        if (translated.matches("\\d+ seconds")) return translated.substring(0, translated.indexOf(' ')) + " sekundit";
        if (translated.matches("\\d+ minutes")) return translated.substring(0, translated.indexOf(' ')) + " minutit";
        // Example: "12 events · 40 images · 3.5 MB" becomes "12 sündmust · 40 pilti · 3.5 MB".
        // Only the two labels are replaced; the numbers, separators and the MB unit stay.
        if (translated.matches("\\d+ events · \\d+ images · [0-9.]+ MB")) {
            return translated.replace(" events · ", " sündmust · ").replace(" images · ", " pilti · ");
        }
        // The prefix "Charging " is 9 characters long, so substring(9) keeps whatever follows,
        // such as a percentage, without translating it.
        if (translated.startsWith("Charging ")) return "Laeb " + translated.substring(9);
        // Example: "Step 2 of 5" loses its 5-character prefix and its 5-character suffix, which
        // leaves "2", and the result is "Samm 2/5". Only a total of 5 is recognized; any other
        // total falls through to later rules.
        if (translated.startsWith("Step ") && translated.endsWith(" of 5")) {
            return "Samm " + translated.substring(5, translated.length() - 5) + "/5";
        }
        // The matched prefix is 20 characters and the trailing period is one, so the middle is the
        // location name. The literal phrase "this location" gets its own wording; any other name
        // is inserted unchanged.
        if (translated.startsWith("Tune this Andur for ") && translated.endsWith(".")) {
            String location = translated.substring(20, translated.length() - 1);
            return "this location".equals(location)
                    ? "Kohanda Andur selle asukoha jaoks."
                    : "Kohanda Andur asukohale " + location + ".";
        }
        // The part after the 13-character prefix is translated recursively, so a time phrase such
        // as "5 min ago" is handled by the number rule above.
        if (translated.startsWith("Last checked ")) return "Viimati kontrollitud " + text(context, translated.substring(13));
        // The label is followed by a line break here, which makes the prefix 11 characters. Its
        // remainder also goes through text, so a following "Now" becomes "Praegu".
        if (translated.startsWith("Last check\n")) return "Viimane kontroll\n" + text(context, translated.substring(11));
        // These two learning prefixes, 25 and 34 characters long, keep their remainder as given,
        // without recursion, so whatever follows, for instance a progress figure, is not
        // translated.
        if (translated.startsWith("Learning this location · ")) return "Asukoha õppimine · " + translated.substring(25);
        if (translated.startsWith("Learning the normal camera view · ")) return "Tavapärase kaameravaate õppimine · " + translated.substring(34);
        // These status prefixes, 8 and 12 characters long, recurse on the rest. Example:
        // "Connected · Camera switched" has no table entry, so it becomes "Ühendatud · " followed
        // by the table value for "Camera switched", giving "Ühendatud · Kaamera vahetati". A
        // remainder with no entry and no rule stays in English after the translated prefix.
        if (translated.startsWith("Armed · ")) return "Valves · " + text(context, translated.substring(8));
        if (translated.startsWith("Connected · ")) return "Ühendatud · " + text(context, translated.substring(12));
        // The suffix is 20 characters, with the ellipsis counted as one. The part before it is
        // translated on its own and the Estonian suffix is appended. Exact entries checked earlier
        // take precedence over this rule.
        if (translated.endsWith(" · sending to Valve…")) {
            return text(context, translated.substring(0, translated.length() - 20)) + " · Valvele saatmine…";
        }
        // This has the same shape with a 21-character suffix; the text before it is translated
        // recursively.
        if (translated.endsWith(" · delivered to Valve")) {
            return text(context, translated.substring(0, translated.length() - 21)) + " · Valvele edastatud";
        }
        // Splits at the first occurrence of the 12-character separator and translates both sides
        // separately, so each side can hit its own table entry or rule. A further copy of the
        // separator stays in the right-hand side and is split again by the recursive call.
        if (translated.contains(" · queued · ")) {
            int split = translated.indexOf(" · queued · ");
            return text(context, translated.substring(0, split)) + " · ootel · "
                    + text(context, translated.substring(split + 12));
        }
        // The 26-character suffix is cut off and the front part is translated alone. The motion
        // message ending with this suffix never reaches this rule, because it has an exact entry.
        if (translated.endsWith(" · could not save evidence")) {
            return text(context, translated.substring(0, translated.length() - 26))
                    + " · tõendit ei saanud salvestada";
        }
        // Both prefixes, 15 and 19 characters, recurse on the rest. An embedded recording sentence
        // that the loop already replaced reaches this point in Estonian, finds no entry and no
        // rule in the recursive call, and is returned as it is.
        if (translated.startsWith("Photo queued · ")) return "Foto on ootel · " + text(context, translated.substring(15));
        if (translated.startsWith("Live view failed · ")) return "Otsevaade ebaõnnestus · " + text(context, translated.substring(19));
        // The word between the 13-character prefix and the 9-character suffix is moved to the
        // front without translation. For example, "Checking for beta updates…" becomes "beta
        // uuenduste kontrollimine…".
        if (translated.startsWith("Checking for ") && translated.endsWith(" updates…")) {
            return translated.substring(13, translated.length() - 9) + " uuenduste kontrollimine…";
        }
        // This reorders the same way: the text between the 12-character prefix and the final
        // ellipsis comes first, so "Downloading 1.4.2…" becomes "1.4.2 allalaadimine…".
        if (translated.startsWith("Downloading ") && translated.endsWith("…")) {
            return translated.substring(12, translated.length() - 1) + " allalaadimine…";
        }
        // A plain replace over the whole string, so the name before the phrase and the detail
        // inside the parentheses stay as given, and every occurrence of the phrase is changed.
        if (translated.contains(" is up to date (")) return translated.replace(" is up to date (", " on ajakohane (");
        // These error prefixes, 27 and 15 characters, recurse on the reason. A reason that is
        // itself a table key or matches a rule, such as an HTTP failure below, is translated too.
        if (translated.startsWith("Could not continue update: ")) return "Uuendamist ei saanud jätkata: " + text(context, translated.substring(27));
        if (translated.startsWith("Update failed: ")) return "Uuendamine ebaõnnestus: " + text(context, translated.substring(15));
        // Example: "No beta release is published" takes the text between "No " and the
        // 21-character suffix, "beta", and returns "beta väljalaset pole avaldatud".
        if (translated.startsWith("No ") && translated.endsWith(" release is published")) {
            return translated.substring(3, translated.length() - 21) + " väljalaset pole avaldatud";
        }
        // The HTTP prefixes, 21, 21 and 18 characters long, keep the rest verbatim: "Request
        // failed (HTTP 503)" becomes "Päring ebaõnnestus (HTTP 503)".
        if (translated.startsWith("Request failed (HTTP ")) return "Päring ebaõnnestus (HTTP " + translated.substring(21);
        if (translated.startsWith("Pairing failed (HTTP ")) return "Sidumine ebaõnnestus (HTTP " + translated.substring(21);
        if (translated.startsWith("Valve server HTTP ")) return "Valve serveri HTTP " + translated.substring(18);
        // The word between the 24-character prefix and the 7-character suffix chooses the stem
        // through cameraCase: "Photo captured with the front camera" becomes "Foto tehti
        // esikaameraga".
        if (translated.startsWith("Photo captured with the ") && translated.endsWith(" camera")) {
            String camera = translated.substring(24, translated.length() - 7);
            return "Foto tehti " + cameraCase(camera) + "kaameraga";
        }
        // This uses the same scheme with a 25-character prefix and a different ending: "Photo
        // delivered from the back camera" becomes "Foto edastati tagakaamerast".
        if (translated.startsWith("Photo delivered from the ") && translated.endsWith(" camera")) {
            String camera = translated.substring(25, translated.length() - 7);
            return "Foto edastati " + cameraCase(camera) + "kaamerast";
        }
        // Chained replaces translate the fixed prefix and each listed camera and focus phrase
        // wherever it occurs. A phrase that is not listed stays in English inside the otherwise
        // Estonian message.
        if (translated.startsWith("Sensor settings updated · photos use the ")) {
            return translated.replace("Sensor settings updated · photos use the ", "Anduri seaded uuendati · fotod kasutavad ")
                    .replace("front camera", "esikaamerat").replace("back camera", "tagakaamerat")
                    .replace("distant focus locked at 1×", "kaugfookus on lukustatud 1× vaatele")
                    .replace("automatic focus", "automaatne teravustamine");
        }
        // Unlike most rules, these two append the rest as given without calling text, so an error
        // detail after the 24- or 32-character prefix is shown unchanged.
        if (translated.startsWith("Microphone read failed: ")) return "Mikrofoni lugemine ebaõnnestus: " + translated.substring(24);
        if (translated.startsWith("Object recognition unavailable: ")) return "Objektituvastus pole saadaval: " + translated.substring(32);
        // Reached when no rule matched. The result can still differ from the input if an embedded
        // recording sentence was replaced above.
        return translated;
    }
    /**
     * Any word other than "front", including "back" or an unexpected value, yields the back-camera
     * stem.
     */
    private static String cameraCase(String english) { return "front".equals(english) ? "esi" : "taga"; }
    /**
     * Rewrites a view and all its descendants in place, depth first, parent before children. Each
     * string goes through text, so with English selected every string is set back unchanged.
     */
    public static void translate(View root, Context context) {
        // Buttons and edit fields extend TextView in Android, so this branch covers them too.
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            view.setText(text(context, view.getText().toString()));
            // The hint is checked for null because getHint returns null when no hint is set.
            if (view.getHint() != null) view.setHint(text(context, view.getHint().toString()));
        }
        // This applies to every view, not only text views, so icon-only controls get their
        // accessibility descriptions translated as well.
        if (root.getContentDescription() != null) {
            root.setContentDescription(text(context, root.getContentDescription().toString()));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Recurses into each child by index. Only the children attached to this group at the
            // time of the call are visited, so views added later need another call.
            for (int index = 0; index < group.getChildCount(); index++) translate(group.getChildAt(index), context);
        }
    }
}
