package core;

/** Common type of the function interfaces in app.func. */
public interface Operation {
}
