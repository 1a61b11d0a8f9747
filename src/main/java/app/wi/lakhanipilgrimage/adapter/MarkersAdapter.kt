package app.wi.lakhanipilgrimage.adapter

/** Held by MapLocationPickResultActivity, which never fills or calls it. */
class MarkersAdapter
