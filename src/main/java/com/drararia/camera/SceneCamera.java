package com.drararia.camera;

/** Сохранённый кадр: позиция, угол, поле зрения и как его показывать. */
public class SceneCamera {
    public String id = "";
    /** Название; пустое — в заголовке показывается id. */
    public String name = "";
    public int dim;
    public double x, y, z;
    public float yaw, pitch;
    /** Крен — наклон кадра вбок. */
    public float roll;
    /** Поле зрения: меньше — «зум», больше — широкий угол. */
    public float fov = 70;
    /** Прятать хотбар, здоровье и прицел. */
    public boolean hideHud = true;
    /** Кинополосы сверху и снизу. */
    public boolean bars;
    /** Можно выйти клавишей (Shift); иначе — только шагом camera off или админом. */
    public boolean allowExit = true;
    /** Плавный переход входа в камеру, тики (0 — сразу). */
    public int transition = 15;
    /** Следить за целью: "" — нет, "viewer" — за тем, кто смотрит, "npc:<id>" — за нпс. */
    public String track = "";

    /**
     * Repairs loaded or edited values: null strings become empty, FOV is clamped to 10..150, pitch
     * to -90..90 and transition to 0..200 ticks. Yaw and roll are not clamped.
     */
    public void normalize() {
        if (name == null)
            name = "";
        if (track == null)
            track = "";
        fov = Math.max(10, Math.min(150, fov));
        pitch = Math.max(-90, Math.min(90, pitch));
        transition = Math.max(0, Math.min(200, transition));
    }

    /**
     * Falls back to the id when the name is empty; expects name to be non-null, which normalize
     * ensures.
     */
    public String title() {
        return name.isEmpty() ? id : name;
    }
}
