/*
 * Plays one of a fixed set of spoken replies, picked by id, in Estonian or English according to
 * the app language setting. Each speak call stops any running engine, creates a new text-to-speech
 * engine and, once it initialises, sets language and rate and queues the phrase. The callback
 * reports the outcome: unknown id, failed initialisation, failed start, playback error or
 * completion, and every one of these end paths shuts the engine down.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import eu.jaldeza.security.sensor.ValveLanguage;

import java.util.Locale;
import java.util.UUID;

/** Speaks prewritten quick replies in Estonian or English through text-to-speech. */
public final class QuickReplySpeaker {
	public interface Callback {
		void complete(boolean success, String message);
	}

	private final Context context;
	private TextToSpeech speech;

	public QuickReplySpeaker(Context context) {
		this.context = context.getApplicationContext();
	}

	public void speak(String id, Callback callback) {
		String text = phrase(id, isEstonian());
		// An unknown or null id fails at once without touching the engine.
		if (text == null) {
			callback.complete(false, "Unknown quick reply");
			return;
		}
		// Stopping the previous engine first means only one reply plays at a time.
		shutdown();
		speech = new TextToSpeech(context, status -> {
			// A null field, as left by shutdown, is treated as a failure too.
			if (status != TextToSpeech.SUCCESS || speech == null) {
				shutdown();
				callback.complete(false, "Text-to-speech is unavailable on Andur");
				return;
			}
			speech.setLanguage(isEstonian() ? Locale.forLanguageTag("et-EE") : Locale.ENGLISH);
			speech.setSpeechRate(0.92f);
			String utterance = "valve-reply-" + UUID.randomUUID();
			speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override public void onDone(String ignored) {
					shutdown();
					callback.complete(true, "Quick reply played");
				}
				@Override public void onError(String ignored) {
					shutdown();
					callback.complete(false, "Quick reply could not be played");
				}
				@Override public void onStart(String ignored) {}
			});
			// QUEUE_FLUSH drops anything still queued on this engine; the random utterance id only
			// ties progress events to this request.
			if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), utterance)
					== TextToSpeech.ERROR) {
				shutdown();
				callback.complete(false, "Quick reply could not start");
			}
		});
	}

	public synchronized void shutdown() {
		if (speech != null) {
			speech.stop();
			speech.shutdown();
			speech = null;
		}
	}

	private static String phrase(String id, boolean estonian) {
		// A null id maps to an empty key and so to the default null result.
		return switch (id == null ? "" : id) {
			case "property_monitored" -> estonian
					? "Seda kinnistut jälgitakse. Palun lahkuge alalt."
					: "This property is monitored. Please leave the area.";
			case "leave_package" -> estonian
					? "Tere. Palun jätke pakk turvalisse kohta. Aitäh."
					: "Hello. Please leave the package in a safe place. Thank you.";
			case "not_available" -> estonian
					? "Tere. Praegu pole kedagi kohal. Palun tulge hiljem tagasi."
					: "Hello. No one is available right now. Please come back later.";
			case "identify" -> estonian
					? "Tere. Palun tutvustage ennast ja öelge, miks te siin olete."
					: "Hello. Please identify yourself and state why you are here.";
			default -> null;
		};
	}

	private boolean isEstonian() {
		return ValveLanguage.estonian(context);
	}
}
