/*
 * Defines the library's checked base exception and a family of static nested subclasses for
 * provider, setting, invalid-file, parse, DB and permission failures. Every nested class except
 * EpubRuntimeException extends EpubException, so one catch of EpubException handles them all, as
 * in EpubManager.Listener.onException. Each class repeats the four standard Throwable constructors
 * and passes the arguments straight to the superclass.
 */
package com.mitabex.epub;

public class EpubException extends Exception {
	/**
	 * The serialized form stays compatible while the fields are unchanged. Each subclass declares
	 * its own value because serialVersionUID is not inherited.
	 */
	private static final long serialVersionUID = 1L;

	public EpubException() {
		super();
	}

	public EpubException(String message) {
		super(message);
	}

	/**
	 * With only a cause, Throwable sets the detail message to the cause's toString(), or to null
	 * when the cause is null.
	 */
	public EpubException(Throwable throwable) {
		super(throwable);
	}

	public EpubException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Referenced as EpubException.EpubProviderException. Because it is a subclass, a catch for the
	 * base type must come after a catch for this type, or the compiler reports the later clause as
	 * unreachable.
	 */
	public static class EpubProviderException extends EpubException {
		private static final long serialVersionUID = 1L;

		public EpubProviderException() {
			super();
		}

		public EpubProviderException(String message) {
			super(message);
		}

		public EpubProviderException(Throwable throwable) {
			super(throwable);
		}

		public EpubProviderException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	public static class EpubSettingException extends EpubException {
		private static final long serialVersionUID = 1L;

		public EpubSettingException() {
			super();
		}

		public EpubSettingException(String message) {
			super(message);
		}

		public EpubSettingException(Throwable throwable) {
			super(throwable);
		}

		public EpubSettingException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	public static class EpubInvalidFileException extends EpubException {
		private static final long serialVersionUID = 1L;

		public EpubInvalidFileException() {
			super();
		}

		public EpubInvalidFileException(String message) {
			super(message);
		}

		public EpubInvalidFileException(Throwable throwable) {
			super(throwable);
		}

		public EpubInvalidFileException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	public static class EpubParseException extends EpubException {
		private static final long serialVersionUID = 1L;

		public EpubParseException() {
			super();
		}

		public EpubParseException(String message) {
			super(message);
		}

		public EpubParseException(Throwable throwable) {
			super(throwable);
		}

		public EpubParseException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	public static class EpubDBException extends EpubException {
		private static final long serialVersionUID = 1L;

		public EpubDBException() {
			super();
		}

		public EpubDBException(String message) {
			super(message);
		}

		public EpubDBException(Throwable throwable) {
			super(throwable);
		}

		public EpubDBException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	public static class EpubNoPermissionException extends EpubException {
		private static final long serialVersionUID = 1L;

		public EpubNoPermissionException() {
			super();
		}

		public EpubNoPermissionException(String message) {
			super(message);
		}

		public EpubNoPermissionException(Throwable throwable) {
			super(throwable);
		}

		public EpubNoPermissionException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	/**
	 * Extends RuntimeException rather than EpubException. It is unchecked, needs no throws clause,
	 * and escapes any handler that catches only EpubException.
	 */
	public static class EpubRuntimeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EpubRuntimeException() {
			super();
		}

		public EpubRuntimeException(String message) {
			super(message);
		}

		public EpubRuntimeException(Throwable throwable) {
			super(throwable);
		}

		public EpubRuntimeException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}
}
