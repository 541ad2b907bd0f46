package world.hachimi.app.model
